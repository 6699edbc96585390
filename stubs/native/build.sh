#!/bin/sh
# Builds the stand-in for the native FIPS module (fips.c) into DIR/libfips.so, the library
# FipsUtility loads with System.loadLibrary("fips"); run the JVM with -Djava.library.path=DIR.
# Usage: stubs/native/build.sh DIR   (needs gcc, a JDK and libssl-dev)
set -e
out=${1:?usage: build.sh DIR}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libfips.so" \
	-I"$java_home/include" -I"$java_home/include/linux" \
	"$(dirname "$0")/fips.c" -lcrypto
