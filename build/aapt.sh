#!/usr/bin/env bash
# Makes R (app and AAR packages), target/resources.ap_ and target/test-resources.ap_ with Debian's aapt from
# src/main/res, src/main/AndroidManifest.xml and the resources of the AARs in target/aar.
# Usage: build/aapt.sh <framework-res.apk>
set -euo pipefail
framework=$1
cd target/aar
res_args=() packages=()
for aar in *.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 knows no <id> tag
    for values in "$dir"/res/values/values.xml; do
      [ -f "$values" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$values"
    done
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "target/aar/$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cd ../..
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
# Robolectric loads a copy that also holds the tests' assets (src/test/assets), such as the
# firmware files the BLE update reads.
cp target/resources.ap_ target/test-resources.ap_
if [ -d src/test/assets ]; then
  (cd src/test && find assets -type f | sort | xargs aapt add -f ../../target/test-resources.ap_ > /dev/null)
fi
