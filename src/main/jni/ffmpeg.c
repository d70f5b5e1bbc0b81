/*
 * libffmpeg: on a device the app bundles its own FFmpeg build under this name. Here it is a library
 * that only links Debian's FFmpeg libraries, so that loading it loads them.
 */
#include <libavformat/avformat.h>

unsigned ffmpeg_version(void) { return avformat_version(); }
