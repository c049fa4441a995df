#!/usr/bin/env bash
# Links the app's res with every library's res under Debian's aapt and writes R for the app
# and each library package.  $1 = src/main, $2 = libs/target, $3 = this module's target.
set -euo pipefail
main=$1 libs=$2 target=$3
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
args=()
for d in "$libs"/res/*/; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(paste -sd: "$libs/packages.txt")"
