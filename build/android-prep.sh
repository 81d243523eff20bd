#!/usr/bin/env bash
# Build step for Maven: puts each AAR's classes.jar on the class path, makes R with Debian's aapt
# from src/main/res, writes an R class for each AAR from its R.txt, and tells Robolectric where the
# manifest and resources are.
set -euo pipefail
target=$1; frameworkRes=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"; mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml -d "$dir"; unzip -qo "$aar" R.txt -d "$dir" 2>/dev/null || true
  unzip -qo "$dir/classes.jar" -d "$target/classes"
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" \
  -I "$frameworkRes" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Library ids only serve as view tags here, so each (type, name) gets one value in its own range.
for dir in "$target"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  out="$target/generated-sources/r/${pkg//.//}"; mkdir -p "$out"
  sort -k2,2 -s "$dir/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    { if ($2 != type) { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); print "public static int[] " $3 " = " v ";" }
      else { cmd = "printf %s \"" $2 "_" $3 "\" | cksum"; cmd | getline h; close(cmd); split(h, p, " ");
             id = (type == "styleable") ? 0 : 2113929216 + (p[1] % 16777216); print "public static int " $3 " = " id ";" } }
    END { if (type != "") print "}"; print "}" }' > "$out/R.java"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=io.github.pridavel
PROPS
