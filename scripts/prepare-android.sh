#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the AARs' classes into target/classes and
# target/test-classes, links the app's and the libraries' resources with Debian's aapt2, compiles the
# R classes and writes the test_config.properties through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target W=$PWD/target/android FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" && mkdir -p "$W/flat" "$W/gen" "$W/assets" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1: folder of AARs and jars, $2: where their classes go
  for f in "$T/libs/$1"/*; do
    name=$(basename "$f")
    if [[ $f == *.aar ]]; then
      d=$W/aar-$1/${name%.aar} && mkdir -p "$d" && unzip -qo "$f" -d "$d"
      if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    else
      unzip -qo "$f" -d "$2"
    fi
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# androidx.core refers to android:attr/lStar (API 31), which API 29's framework-res lacks.
mkdir -p "$W/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/lstar/AndroidManifest.xml"
cat > "$W/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt2 compile --dir "$W/lstar/res" -o "$W/lstar/res.zip"
aapt2 link -x -o "$W/lstar.apk" -I "$FW" --manifest "$W/lstar/AndroidManifest.xml" "$W/lstar/res.zip"

links=() packages=()
for d in "$W"/aar-main/*/; do
  lib=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$W/flat/$lib.zip" && links+=(-R "$W/flat/$lib.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$W/app.apk" -I "$FW" -I "$W/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --java "$W/gen" --extra-packages "$extra" "${links[@]}" -R "$W/flat/app.zip"
javac -nowarn -d "$T/classes" $(find "$W/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$W/assets
android_resource_apk=$W/app.apk
android_custom_package=com.britenor.lock
PROPS
