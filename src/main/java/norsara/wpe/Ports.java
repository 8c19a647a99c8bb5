/*
 * Fixed array of up to MAX ports, with ports counting the filled slots.
 */
package norsara.wpe;

public class Ports {
	int	ports=0;
	Port[] port = new Port[MAX];

	protected static int MAX=10;
	
	public int getPortCount() { return ports; }
	public Port getPort(int port) { return this.port[port]; }
}
