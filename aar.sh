#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied to target/aar (the app's)
# and target/aar-test (the tests'): unpacks their classes onto the class paths, then has aapt make
# R and the resource apk (target/resources.ap_) from the app's resources and the AARs'.
set -eu
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in aar-test/*.aar; do
  [ ! -f "aar/${aar#aar-test/}" ] || continue
  unzip -qo "$aar" classes.jar -d aar-test/tmp && unzip -qo aar-test/tmp/classes.jar -d test-classes -x 'META-INF/*'
  rm -rf aar-test/tmp
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J generated-sources/r -F resources.ap_
