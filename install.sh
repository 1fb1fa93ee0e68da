#!/usr/bin/env bash
# Installs what the code and its tests need on a Debian machine, and applies the schema.
set -e
cd "$(dirname "$0")"
if ! command -v ffmpeg >/dev/null || ! command -v procyon >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ffmpeg procyon-decompiler >/dev/null
fi
# Video looks for ffmpeg and qt-faststart in /usr/local/bin on Linux
ln -sf /usr/bin/ffmpeg /usr/local/bin/ffmpeg
ln -sf /usr/bin/qt-faststart /usr/local/bin/qt-faststart
mysql -h127.0.0.1 -uroot < src/main/resources/schema.sql
