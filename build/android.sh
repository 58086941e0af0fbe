#!/usr/bin/env bash
# Android steps of the Maven build (run in generate-sources): unpacks the support library's AARs,
# makes R and the compiled resources with aapt, the engine's AIDL interfaces with aidl, and
# libnative-lib with g++.
# Arguments: framework-res.apk, the list server's base URL (HOST), java.home.
set -euo pipefail
FRAMEWORK_RES=$1
HOST_URL=$2
JAVA_HOME_DIR=$3
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar-x $T/generated-sources/r $T/generated-sources/aidl $T/native

res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  # Robolectric's own AARs belong on the test class path only.
  case "$name" in androidx.test*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  case "$name" in androidx.test*) continue;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_

aidl --lang=java -I stubs/engine/aidl -o $T/generated-sources/aidl $(find stubs/engine/aidl -name '*.aidl')

g++ -shared -fPIC -O2 -std=c++17 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -DHOST_URL="\"$HOST_URL\"" -o $T/native/libnative-lib.so src/main/cpp/*.cpp
