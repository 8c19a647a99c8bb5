/*
 * Stand-in for the GarminUSBforJava native library (the Garmin USB driver for Java, which is not
 * to be had). It holds the three native methods of norsara.wpe.GarminUSB and carries their packets
 * to the GPS stand-in (stubs/gps/wpestub/GarminDevice.java) over a loopback TCP connection named
 * by the environment variable GARMIN_USB_GPS as host:port. Each packet travels as its id and its
 * length, two 16-bit little-endian numbers, followed by its data.
 *
 * Built by the start command:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libGarminUSBforJava.so stubs/usb/GarminUSBforJava.c
 */
#include <jni.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define NO_DEVICE 0xffffffffLL

static int device = -1;

static int transfer(int write_mode, unsigned char *buffer, int length)
{
	int done = 0;
	while (done < length) {
		int n = write_mode ? (int)send(device, buffer + done, length - done, MSG_NOSIGNAL)
		                   : (int)recv(device, buffer + done, length - done, 0);
		if (n <= 0)
			return -1;
		done += n;
	}
	return done;
}

static void drop_device(void)
{
	if (device != -1)
		close(device);
	device = -1;
}

/* Connects to the GPS; gives a device id, or 0xffffffff when there is none. */
JNIEXPORT jlong JNICALL Java_norsara_wpe_GarminUSB_USBinit(JNIEnv *env, jclass cls)
{
	const char *setting = getenv("GARMIN_USB_GPS");
	char host[256];
	const char *colon;
	struct addrinfo hints, *addresses, *a;

	if (device != -1)
		return device;
	if (setting == NULL || (colon = strrchr(setting, ':')) == NULL || colon - setting >= (int)sizeof host)
		return NO_DEVICE;
	memcpy(host, setting, colon - setting);
	host[colon - setting] = 0;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &addresses) != 0)
		return NO_DEVICE;
	for (a = addresses; a != NULL && device == -1; a = a->ai_next) {
		device = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (device != -1 && connect(device, a->ai_addr, a->ai_addrlen) != 0)
			drop_device();
	}
	freeaddrinfo(addresses);
	return device == -1 ? NO_DEVICE : device;
}

/* Sends one packet; gives the number of data bytes sent, or -1. */
JNIEXPORT jint JNICALL Java_norsara_wpe_GarminUSB_USBwrite(JNIEnv *env, jclass cls, jshort id, jbyteArray data)
{
	int length = (*env)->GetArrayLength(env, data);
	unsigned char *packet = malloc(length + 4);
	int sent;

	if (device == -1 || packet == NULL) {
		free(packet);
		return -1;
	}
	packet[0] = id & 0xff;
	packet[1] = (id >> 8) & 0xff;
	packet[2] = length & 0xff;
	packet[3] = (length >> 8) & 0xff;
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)packet + 4);
	sent = transfer(1, packet, length + 4);
	free(packet);
	if (sent < 0) {
		drop_device();
		return -1;
	}
	return length;
}

/* Reads one packet into data and id[0]; gives its length, or -1 when the device is gone. */
JNIEXPORT jint JNICALL Java_norsara_wpe_GarminUSB_USBread(JNIEnv *env, jclass cls, jshortArray id, jbyteArray data)
{
	unsigned char head[4], packet[65536];
	int length, room = (*env)->GetArrayLength(env, data);
	jshort packetId;

	if (device == -1 || transfer(0, head, 4) < 0) {
		drop_device();
		return -1;
	}
	packetId = head[0] | head[1] << 8;
	length = head[2] | head[3] << 8;
	if (transfer(0, packet, length) < 0) {
		drop_device();
		return -1;
	}
	if (length > room)
		length = room;
	(*env)->SetShortArrayRegion(env, id, 0, 1, &packetId);
	(*env)->SetByteArrayRegion(env, data, 0, length, (jbyte *)packet);
	return length;
}
