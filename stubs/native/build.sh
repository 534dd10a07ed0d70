#!/bin/bash
# Builds the stand-in for the maker's native library libbeatplayer: bash stubs/native/build.sh OUTDIR
set -e
out=${1:?usage: build.sh OUTDIR}
dir=$(dirname "$0")
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -fvisibility=hidden -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libbeatplayer.so" "$dir"/*.c -lcrypto -lpthread
