#!/usr/bin/env bash
# Does what Android's Gradle plugin would, with Debian's aapt2: links the AARs', Capacitor's and the app's
# resources into target/app.apk with the numbers of the committed R.java, writes R for Capacitor and each AAR
# that has resources, puts the AARs' classes on the class paths and tells Robolectric where the apk is. Maven runs it.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/res" "$T/generated-sources/r"
mkdir -p "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
links=() packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/res/$name
  unzip -qo "$aar" -d "$dir"
  if [[ ! -f $T/aar/main/$name.aar ]]; then unzip -qo "$dir/classes.jar" -d "$T/test-classes"; continue; fi
  unzip -qo "$dir/classes.jar" -d "$T/classes"
  [[ -d $dir/res ]] || continue
  aapt2 compile --dir "$dir/res" -o "$dir.flat.zip"
  links+=(-R "$dir.flat.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir "$CAP/res" -o "$T/res/capacitor.flat.zip"
aapt2 compile --dir src/main/res -o "$T/res/app.flat.zip"
# R.java's numbers, as stable ids (a style's dots stand as underscores in R).
awk '/static final class/ { type = $5 }
     /static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                    printf "com.dorroro.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/dorroro/app/R.java > "$T/res/stable-ids.txt"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$T/res/capacitor.flat.zip" -R "$T/res/app.flat.zip" \
  -A "$CAP/assets" -A src/main/assets --stable-ids "$T/res/stable-ids.txt" -o "$T/app.apk" \
  --java "$T/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.dorroro.app
EOF
