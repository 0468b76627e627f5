#!/usr/bin/env bash
# Build step for Maven: unpacks the AARs that the build copied into target/aars onto the class
# path (test-only ones apart) and makes R for every package with Debian's aapt.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$base/src/main/assets"
res=()
pkgs=(com.cylerix.jporolibs)
while IFS= read -r aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  case "$aar" in
    */androidx/test/*) out=$target/aar-test-classes ;;
    *) out=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  # androidx.core's attrs clash with the support library's: its R comes from theirs
  case "$aar" in */androidx/core/*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done < <(find "$target/aars" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay -0 "" -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -A "$base/src/main/assets" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
