#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and builds R and the
# resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/generated-sources/r $t/generated-test-resources/com/android/tools
res=() pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  case "$(basename "$f")" in androidx.*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p $t/test-classes
for f in $t/test-aars/*.aar; do unzip -qo -d $t/test-classes "$f" classes.jar && unzip -qo $t/test-classes/classes.jar -d $t/test-classes; done
rm -f $t/test-classes/classes.jar
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/bonbon.ap_
cat > $t/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/bonbon.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welridex.bonbon
PROPS
