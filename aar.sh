#!/bin/bash
# Called from the pom (exec-maven-plugin, phase generate-sources), working dir = project dir.
# Out: target/src/                                  the sources to compile (step 0)
# In : target/aar-main.txt, target/aar-test.txt  (':'-separated AAR files, written by
#      maven-dependency-plugin:build-classpath with includeTypes=aar; transitive AARs included)
# Out: target/aar-classes/ + target/aar-classes.jar  AAR classes.jar (+ libs/*.jar) contents and R classes,
#                                                   copied into target/classes (javac, surefire);
#                                                   the jar is what kotlinc gets (see pom)
#      target/test-classes/                         classes of test-only AARs
#      target/resources.ap_                         resources + assets linked by aapt, for Robolectric
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
T=target
# 0. sources: src/main/java plus each stubs/*/java; kotlinc and javac both compile target/src
rm -rf $T/src; mkdir -p $T/src
cp -r src/main/java/. $T/src/
for s in stubs/*/java; do [ -d "$s" ] && cp -r "$s"/. $T/src/; done
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/r $T/aar-classes
mkdir -p $T/aar $T/r $T/aar-classes $T/classes $T/test-classes/com/android/tools
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
RES=(-S src/main/res); PKGS=()
unpack() {  # $1 = list file, $2 = where the classes go
  for aar in $(tr ':' ' ' < "$1"); do
    d=$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")").$(basename "$aar" .aar)  # e.g. test.core-1.5.0
    [ -d "$d" ] && continue                       # main AARs are in the test list too
    unzip -q "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt2-only syntax -> aapt (v1): <id name=".."/>, format= on android: attrs, forward "@id/" refs
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      RES+=(-S "$d/res")
    fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
}
unpack $T/aar-main.txt $T/aar-classes
unpack $T/aar-test.txt $T/test-classes
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml "${RES[@]}" \
     -A src/main/assets -J $T/r --extra-packages "$EXTRA" -F $T/resources.ap_
javac -nowarn -d $T/aar-classes $(find $T/r -name R.java)
jar cf $T/aar-classes.jar -C $T/aar-classes .
cp -a $T/aar-classes/. $T/classes/
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
