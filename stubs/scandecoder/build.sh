#!/bin/sh
# Builds the stand-in decoder library (needs gcc, a JDK and libzbar-dev) and installs it where
# nativeMethod loads it: /usr/lib/libjni_decode.so, with the other four names it loads as links to it.
set -e
cd "$(dirname "$0")"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o libjni_decode.so scandecoder.c -lzbar
install -m 755 libjni_decode.so /usr/lib/libjni_decode.so
for name in libImageEngine.so libimgAndDec.so libPenguinDecode.so libTTYXDe-jni.so; do
    ln -sf libjni_decode.so /usr/lib/$name
done
rm -f libjni_decode.so
