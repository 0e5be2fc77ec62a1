#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has
# copied every AAR to target/aars/main/*.aar (compile/runtime scope) and
# target/aars/test/*.aar (test-only scope). It
#  1. explodes each AAR into target/aars/<scope>/<name>/,
#  2. copies each AAR's classes (classes.jar + libs/*.jar) into target/classes
#     (main) or target/test-classes (test-only): both directories are already on
#     Maven's compile/test class paths, unlike the .aar files themselves,
#  3. runs aapt once: R.java for the app package and for every AAR package that
#     has resources (--extra-packages, same ids everywhere), plus the packaged
#     resource apk (-F) that Robolectric loads (android_resource_apk).
# Usage: aapt.sh <basedir> <build-dir> [framework-res.apk]
set -euo pipefail
BASEDIR=$1
OUT=$2
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

explode() { # <dir holding .aar files> <dir to receive their classes>
  local scope=$1 dest=$2 aar d j tmp
  for aar in "$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      tmp=$(mktemp -d)
      unzip -qo "$j" -d "$tmp"
      # keep META-INF/services etc.; drop the jar manifest and signature files
      rm -f "$tmp"/META-INF/MANIFEST.MF "$tmp"/META-INF/*.SF "$tmp"/META-INF/*.RSA "$tmp"/META-INF/*.DSA
      mkdir -p "$dest"; cp -R "$tmp"/. "$dest"/
      rm -rf "$tmp"
    done
  done
  return 0
}

explode "$OUT/aars/main" "$OUT/classes"
explode "$OUT/aars/test" "$OUT/test-classes"

res_args=()
pkgs=()
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library with resources needs its own R class (its code reads e.g.
  # android.support.design.R.id.snackbar_text); R.txt is empty when it has none
  [ -s "$d/R.txt" ] && pkgs+=("$(manifest_package "$d/AndroidManifest.xml")")
done

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# -S order = priority: the app's res first, then the libraries'
"$AAPT" package -f -m \
  -M "$MANIFEST" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  --auto-add-overlay \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
