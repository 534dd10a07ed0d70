#!/bin/bash
# Build steps Maven has no plugin for here, run in generate-sources with the target folder:
# the classes of the unpacked AARs onto the class path, R and the resource package from aapt,
# and the native stand-in library (stubs/native).
set -e
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars"
res=() pkgs=()
for aar in "$target"/aar-files/*.aar; do
  d=$target/aars/$(basename "$aar" .aar)
  [ "$d" -nt "$aar" ] || { rm -rf "$d"; unzip -qo "$aar" -d "$d"; }
done
for d in "$target"/aars/*/; do
  out=$target/classes
  case $(basename "$d") in androidx.test*) out=$target/test-classes ;; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -n "$(ls -A "$d"res 2>/dev/null)" ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
bash stubs/native/build.sh "$target/native"
