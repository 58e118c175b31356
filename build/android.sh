#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar unzipped
# into target/classes), links the app's resources with theirs through Debian's aapt (writing R
# into target/generated-sources/r and target/resources.ap_), and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
  [[ -e $aar ]] || continue
  d=${aar%.aar}
  if [[ ! -d $d || $aar -nt $d ]]; then
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes" 2>&1 | { grep -v 'excluded filename not matched' || true; }
    done
    touch "$d"
  fi
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # The project holds its own androidx.cardview.R.
  [[ -n $pkg && $pkg != androidx.cardview ]] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF
