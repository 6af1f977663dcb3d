#!/bin/sh
# Builds the stand-in native library for running the app off-device: compiles
# stubs/native/ambitconnect.c into <build dir>/native/libambitconnect.so and links
# <build dir>/native/libusb1.0.so to the system libusb, so System.loadLibrary("usb1.0")
# and ("ambitconnect") work with -Djava.library.path=<build dir>/native.
set -eu
[ $# -eq 2 ] || { echo "usage: sh scripts/native.sh <project dir> <build dir>" >&2; exit 2; }
out=$2/native
fail() { echo "native.sh: $1; run: apt-get install -y gcc libusb-1.0-0" >&2; exit 1; }

command -v gcc >/dev/null 2>&1 || fail "gcc not found"
usb=$(gcc -print-file-name=libusb-1.0.so.0)
case $usb in /*) [ -f "$usb" ] ;; *) false ;; esac || fail "libusb-1.0.so.0 not found"
if [ -z "${JAVA_HOME:-}" ]; then
    javac=$(command -v javac) || { echo "native.sh: set JAVA_HOME or put javac on PATH" >&2; exit 1; }
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi

mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libambitconnect.so" "$1/stubs/native/ambitconnect.c"
ln -sfn "$(readlink -f "$usb")" "$out/libusb1.0.so"
echo "native.sh: built $out/libambitconnect.so"
