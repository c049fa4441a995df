#!/usr/bin/env bash
# Unzips each AAR in $1/aars: its classes into $1/classes, its res into $1/res/<name>,
# and writes the Java package of each AAR with resources to $1/packages.txt (for aapt's --extra-packages).
set -euo pipefail
target=$1
rm -rf "$target/res" "$target/unpacked"
mkdir -p "$target/classes" "$target/res" "$target/unpacked"
: > "$target/packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && unzip -q -o "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$target/res/$name"
    # aapt 1 rejects <id name="x"/>: write it as <item type="id" name="x"/>
    find "$target/res/$name" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/packages.txt"
  fi
done
