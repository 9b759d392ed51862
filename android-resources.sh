#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): Maven puts no AAR on a class path, so each AAR
# is unpacked, its classes go beside ours, and Debian's aapt compiles src/main/res with the
# libraries' res into their R classes and the resource table that Robolectric reads.
# Arguments: <target dir> <classes dir> <R sources dir> <framework-res.apk>
set -eu
shopt -s nullglob
target=$1 classes=$2 rdir=$3 framework=$4
rm -rf "$target/aar" "$rdir"
mkdir -p "$target/aar" "$rdir" "$classes"
res=()
for a in "$target"/aars/*.aar; do
  d="$target/aar/$(basename "$a" .aar)"
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$classes"
  for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$classes"; done
  # aapt 1 knows no <id name="..."/> tag.
  v="$d/res/values/values.xml"
  if [ -f "$v" ]; then sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#' "$v"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
# androidx.recyclerview is left out: its R is committed.
aapt package -f -m -J "$rdir" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.base:com.google.android.gms.common \
  -I "$framework" -F "$target/resources.ap_"
