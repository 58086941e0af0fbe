#!/usr/bin/env bash
# Installs the Debian packages the build uses (aapt, aidl, framework-res.apk, unzip, g++) where missing.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
command -v aidl >/dev/null || need+=(aidl)
command -v unzip >/dev/null || need+=(unzip)
command -v g++ >/dev/null || need+=(g++)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
