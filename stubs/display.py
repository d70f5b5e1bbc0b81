#!/usr/bin/python3
"""Stand-in for the marine display (a device, not rebuilt): on 127.0.0.1 only, it advertises its
screen by mDNS and serves a test picture over RTSP, as the app expects of a display.

  /usr/bin/python3 stubs/display.py [--size 800x480] [--port 8554] [--path stream]
                                    [--no-service] [--stop-video SECONDS]

--no-service leaves the _rtsp._tcp service out (the app's 25 s discovery timeout); --stop-video
drops the stream's clients and withdraws the picture after SECONDS (the stream's end). Uses
python3-zeroconf for mDNS and the GStreamer RTSP server (MJPEG over RTP from videotestsrc).
"""
import argparse
import socket
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402
from zeroconf import ServiceInfo, Zeroconf  # noqa: E402

ADDRESS = "127.0.0.1"
# The marker that the app's JmdnsServiceListener looks for in the service's description.
MARKER = "RAYMARINEMFD"
MODEL = "E120"
SERIAL = "0470123"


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

    def close(self):
        for info in self.services:
            self.zeroconf.unregister_service(info)
        self.zeroconf.close()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--size", default="800x480")
    parser.add_argument("--port", type=int, default=8554)
    parser.add_argument("--path", default="stream")
    parser.add_argument("--no-service", action="store_true")
    parser.add_argument("--stop-video", type=float, default=0)
    args = parser.parse_args()
    Gst.init(None)
    display = Display(args)
    if not args.no_service:
        display.advertise("_rtsp._tcp.local.", "%s %s" % (MARKER, SERIAL), args.port, {
            "selvirex-mfd-rtsp-path": args.path,
            "selvirex-mfd-model": MODEL,
            "selvirex-mfd-serial": SERIAL,
            "txtvers": "1"})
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
