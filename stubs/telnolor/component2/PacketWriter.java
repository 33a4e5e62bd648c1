// Stand-in for the server's writer of outgoing packets.
package telnolor.component2;

import telnolor.server.Packet;

public interface PacketWriter {

	void write(Packet packet);
}
