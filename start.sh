#!/bin/bash
# Starts the waypoint editor together with the stand-ins of stubs/ (see README.md): the GPS on a
# pseudo-terminal made by socat and on the USB loopback port, the USB library, and the web sites
# on this machine's ports 80 and 443. Stops what it started when the program exits.
# Usage: ./start.sh [--applet] [FILE]
#   --applet   start the applet in the applet host instead of the program
#   FILE       a file for the program to open
# WPE_NO_USB=1 leaves the USB library off java.library.path (the driver can then be installed
# from "Egenskaber..." into $SystemRoot/System32, which is on java.library.path as on Windows).
set -e
cd "$(dirname "$0")"
top=$PWD
run=$top/target/run
usbPort=${WPE_USB_PORT:-9721}

# The build also compiles the USB library stand-in with gcc into target/native.
mvn -q -DskipTests package
mkdir -p "$run/drivers" "$run/tmp" "$run/windows/System32"
# Windows loads GarminUSBforJava.dll from System32; here the library name points at that file.
ln -sf GarminUSBforJava.dll "$run/windows/System32/libGarminUSBforJava.so"
cp target/native/libGarminUSBforJava.so "$run/drivers/GarminUSBforJava.dll"
hosts="www.geocaching.com www.geocaching.dk www.wpe-host.example www.wpe-drivers.example"
if [ ! -f "$run/trust.p12" ]; then
    keytool -genkeypair -keystore "$run/server.p12" -storetype PKCS12 -storepass wpestand \
        -alias web -keyalg RSA -validity 3650 -dname "CN=www.geocaching.com" \
        -ext "SAN=$(echo "dns:$hosts" | sed 's/ /,dns:/g')" >/dev/null 2>&1
    keytool -exportcert -keystore "$run/server.p12" -storepass wpestand -alias web -file "$run/web.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$run/trust.p12" -storetype PKCS12 -storepass wpestand \
        -alias web -file "$run/web.cer" >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $hosts" > "$run/hosts"

pids=()
# socat's child is the serial GPS stand-in of this run; it is ended first, while socat still is its
# parent.
trap 'pkill -P "${pids[0]}" 2>/dev/null; kill "${pids[@]}" 2>/dev/null; true' EXIT
rm -f "$run/gps-serial"
socat PTY,link="$run/gps-serial",raw,echo=0 EXEC:"java stubs/gps/wpestub/GarminDevice.java stubs/gps/gps.txt" &
pids+=($!)
java stubs/gps/wpestub/GarminDevice.java stubs/gps/gps.txt --usb "$usbPort" &
pids+=($!)
java stubs/web/webstub/WebSites.java stubs/web/sites.txt "$run/server.p12" wpestand "$run/drivers" &
pids+=($!)
for i in $(seq 50); do [ -e "$run/gps-serial" ] && break; sleep 0.2; done

export GARMIN_USB_GPS=localhost:$usbPort TEMP=$run/tmp SystemRoot=$run/windows
options=(-Djavax.comm.ports="$run/gps-serial" -Djdk.net.hosts.file="$run/hosts"
    -Djavax.net.ssl.trustStore="$run/trust.p12" -Djavax.net.ssl.trustStorePassword=wpestand)
libraries=$run/windows/System32
[ -n "$WPE_NO_USB" ] || libraries=$top/target/native:$libraries
options+=(-Djava.library.path="$libraries")
if [ "$1" = "--applet" ]; then
    java "${options[@]}" -cp target/wpe.jar stubs/applet/AppletHost.java
else
    java "${options[@]}" -jar target/wpe.jar "$@"
fi
