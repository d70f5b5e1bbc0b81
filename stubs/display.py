#!/usr/bin/python3
"""Stand-in for the marine display and its pan-tilt camera (devices, not rebuilt): on 127.0.0.1
only, it advertises by mDNS and serves what the app expects of them: a test picture over RTSP, the
remote control link over TCP, and the camera over UDP.

  /usr/bin/python3 stubs/display.py [--size 800x480] [--port 8554] [--path stream] [--model E120]
      [--no-service] [--stop-video SECONDS] [--rrc-port 8555] [--no-rrc] [--pt-port 8556] [--no-pt]

--no-service leaves the _rtsp._tcp service out (the app's 25 s discovery timeout); --stop-video
drops the stream's clients and withdraws the picture after SECONDS (the stream's end); --model
names the display (touch needs an E model). Each message the app sends is printed decoded. Lines
on standard input: "close" closes the remote control links, "reset" drops them with a reset,
"withdraw" withdraws the RRC service, "camera off" / "camera on" stop and restart the camera status
sent every 2 s. Uses python3-zeroconf for mDNS and the GStreamer RTSP server (MJPEG over RTP from
videotestsrc).
"""
import argparse
import socket
import struct
import sys
import threading

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402
import zeroconf._core  # noqa: E402
from zeroconf import ServiceInfo, Zeroconf  # noqa: E402

# The display's service types have an underscore inside ("_rym_rrc"), which python-zeroconf's
# strict RFC 6763 name check refuses on registration; the instance name is taken as it is.
zeroconf._core.instance_name_from_service_info = lambda info: info.name[:-len(info.type) - 1]

ADDRESS = "127.0.0.1"
# The marker that the app's JmdnsServiceListener looks for in the service's description.
MARKER = "RAYMARINEMFD"
SERIAL = "0470123"
RRC_VERSION = "0x01"
STATUS_GROUP = "239.255.7.7"
TOUCH = {1: "DOWN", 2: "MOVE", 3: "UP"}


def log(*words):
    print("[display]", *words, flush=True)


class Display:
    def __init__(self, args):
        self.args = args
        self.zeroconf = Zeroconf(interfaces=[ADDRESS])
        self.services = []
        width, height = args.size.split("x")
        self.server = GstRtspServer.RTSPServer()
        self.server.set_address(ADDRESS)
        self.server.set_service(str(args.port))
        self.factory = GstRtspServer.RTSPMediaFactory()
        self.factory.set_launch(
            "( videotestsrc is-live=true ! video/x-raw,format=I420,width=%s,height=%s,framerate=15/1"
            " ! jpegenc ! rtpjpegpay name=pay0 pt=26 )" % (width, height))
        self.factory.set_shared(True)
        self.server.get_mount_points().add_factory("/" + args.path, self.factory)
        self.server.attach(None)
        log("serving rtsp://%s:%d/%s at %s" % (ADDRESS, args.port, args.path, args.size))

    def advertise(self, kind, name, port, properties):
        # The app reads the TXT keys in the order sent; a value ends at the next key.
        info = ServiceInfo(kind, "%s.%s" % (name, kind), addresses=[socket.inet_aton(ADDRESS)],
                           port=port, properties=properties, server="display.local.")
        self.zeroconf.register_service(info)
        self.services.append(info)
        log("advertised", kind, repr(name), "port", port)

    def stop_video(self):
        self.server.client_filter(lambda server, client: GstRtspServer.RTSPFilterResult.REMOVE)
        self.server.get_mount_points().remove_factory("/" + self.args.path)
        log("video stopped")
        return False

    def serve_rrc(self, port):
        """Accepts the app's remote control links and prints each message, decoded."""
        self.links = []
        server = socket.create_server((ADDRESS, port), reuse_port=True)
        threading.Thread(target=self.accept, args=(server,), daemon=True).start()

    def accept(self, server):
        while True:
            link, peer = server.accept()
            self.links.append(link)
            log("rrc link from", peer[0])
            threading.Thread(target=self.read_link, args=(link,), daemon=True).start()

    def read_link(self, link):
        data = b""
        while True:
            try:
                chunk = link.recv(4096)
            except OSError:
                chunk = b""
            if not chunk:
                log("rrc link closed")
                return
            data += chunk
            # "ECRR", version, session id, two destination bytes, reserved, payload; byte 7 is
            # the payload size.
            while len(data) >= 9 and len(data) >= 9 + data[7]:
                message, data = data[:9 + data[7]], data[9 + data[7]:]
                log(decode(message))

    def close_links(self, reset=False):
        for link in self.links:
            try:
                if reset:
                    # Dropped, not closed: the last close sends a reset instead of an end of stream.
                    link.setsockopt(socket.SOL_SOCKET, socket.SO_LINGER, struct.pack("ii", 1, 0))
                link.shutdown(socket.SHUT_RD if reset else socket.SHUT_RDWR)
            except OSError:
                pass  # the app closed this one already
            link.close()
        self.links = []
        log("rrc links reset" if reset else "rrc links closed")

    def serve_camera(self, port):
        """Prints the app's camera messages and sends the camera status to the group every 2 s."""
        self.camera_on = True
        self.camera_port = port
        receiver = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        receiver.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        receiver.bind((ADDRESS, port))
        threading.Thread(target=self.read_camera, args=(receiver,), daemon=True).start()
        self.status = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.status.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(ADDRESS))
        self.status.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 1)
        GLib.timeout_add(2000, self.send_status)

    def read_camera(self, receiver):
        while True:
            message = receiver.recv(64)
            if message[:4] != b"PT00" or len(message) < 8:
                log("camera: unknown message", message.hex())
            elif message[6] == 2:
                log("camera ping")
            elif message[6] == 1 and len(message) >= 16:
                pan, tilt = struct.unpack(">ii", message[8:16])
                log("camera angles pan %.3f tilt %.3f" % (pan / 1e8, tilt / 1e8))
            else:
                log("camera: command", message[6])

    def send_status(self):
        # "PT00", version 1 0, command 3 (status), payload size 1, then 1: the camera is on. A
        # camera that is off sends nothing.
        if self.camera_on:
            self.status.sendto(b"PT00" + bytes([1, 0, 3, 1, 1]), (STATUS_GROUP, self.camera_port))
        return True

    def command(self, line):
        words = line.split()
        if words in (["close"], ["reset"]):
            self.close_links(words == ["reset"])
        elif words == ["withdraw"]:
            for info in [i for i in self.services if i.type == "_rym_rrc._tcp.local."]:
                self.zeroconf.unregister_service(info)
                self.services.remove(info)
            log("rrc service withdrawn")
        elif words[:1] == ["camera"] and words[1:] in (["on"], ["off"]):
            self.camera_on = words[1] == "on"
            log("camera", words[1])

    def close(self):
        for info in self.services:
            self.zeroconf.unregister_service(info)
        self.zeroconf.close()


def decode(message):
    session, kind, payload = message[5], (message[6], message[7]), message[9:]
    if kind == (1, 2):
        text = "key 0x%02X %s" % (payload[0], {1: "press", 2: "release"}.get(payload[1], payload[1]))
    elif kind == (3, 6):
        x, y = struct.unpack("<HH", payload[2:6])
        text = "touch %s id %d x %d y %d" % (TOUCH.get(payload[0], payload[0]), payload[1], x, y)
    elif kind == (2, 4):
        step, total = struct.unpack("<hh", payload[:4])
        text = "knob step %d total %d" % (step, total)
    else:
        text = "message " + message.hex()
    return "rrc session %d %s" % (session, text)


def read_commands(display):
    for line in sys.stdin:
        GLib.idle_add(display.command, line)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--size", default="800x480")
    parser.add_argument("--port", type=int, default=8554)
    parser.add_argument("--path", default="stream")
    parser.add_argument("--no-service", action="store_true")
    parser.add_argument("--stop-video", type=float, default=0)
    parser.add_argument("--model", default="E120")
    parser.add_argument("--rrc-port", type=int, default=8555)
    parser.add_argument("--no-rrc", action="store_true")
    parser.add_argument("--pt-port", type=int, default=8556)
    parser.add_argument("--no-pt", action="store_true")
    args = parser.parse_args()
    Gst.init(None)
    display = Display(args)
    if not args.no_service:
        display.advertise("_rtsp._tcp.local.", "%s %s" % (MARKER, SERIAL), args.port, {
            "selvirex-mfd-rtsp-path": args.path,
            "selvirex-mfd-model": args.model,
            "selvirex-mfd-serial": SERIAL,
            "txtvers": "1"})
    if not args.no_rrc:
        display.serve_rrc(args.rrc_port)
        # The app reads the model up to the end of the description, so it comes last.
        display.advertise("_rym_rrc._tcp.local.", "RRC", args.rrc_port, {
            "selvirex-mfd-rrc-version": RRC_VERSION,
            "selvirex-mfd-model": args.model})
    if not args.no_pt:
        display.serve_camera(args.pt_port)
        display.advertise("_rym_pt._udp.local.", "PT", args.pt_port, {
            "selvirex-status-multicast": STATUS_GROUP})
    threading.Thread(target=read_commands, args=(display,), daemon=True).start()
    if args.stop_video:
        GLib.timeout_add(int(args.stop_video * 1000), display.stop_video)
    loop = GLib.MainLoop()
    try:
        loop.run()
    except KeyboardInterrupt:
        pass
    finally:
        display.close()


if __name__ == "__main__":
    sys.exit(main())
