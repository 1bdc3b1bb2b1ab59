#!/usr/bin/env bash
# The Android steps that Maven has no plugin for: called by pom.xml.
#   resources            pack res/, the AARs' res/ and the assets with Debian's aapt; compile the R classes
#   compile CLASSPATH    kotlinc (Compose and serialization plugins) over src/main/java
#   test-compile CLASSPATH  the tests and the stand-in servers of stubs/
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
KOTLINC_CP=$(ls $T/kotlinc/*.jar | grep -v -- '-plugin.jar' | paste -sd:)

aar_jars() { ls $T/aars/*/classes.jar $T/aars/*/libs/*.jar 2>/dev/null | paste -sd:; }

kotlinc() {
  java -Xmx3g -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -Xplugin=$T/kotlinc/compose-plugin.jar -Xplugin=$T/kotlinc/serialization-plugin.jar \
    -jvm-target 17 -no-stdlib -no-reflect -nowarn -module-name teochew "$@"
}

case "$1" in
resources)
  rm -rf $T/aars $T/libres $T/gen $T/assets && mkdir -p $T/aars $T/libres $T/gen $T/classes $T/assets
  # Maven puts no AAR on a class path: unpack their classes.jar, libs/, res/ and manifest
  for f in $T/aar-files/*.aar; do
    (cd $T/aars && mkdir "$(basename "$f" .aar)" && cd "$(basename "$f" .aar)" && jar xf "../../../$f")
  done
  packages=()
  args=()
  for aar in $T/aars/*/; do
    name=$(basename "$aar")
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
    cp -r "$aar/res" $T/libres/$name
    # aapt v1 does not know the <id name="x"/> shorthand
    { grep -rl '<id name=' $T/libres/$name || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    args+=(-S $T/libres/$name)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  done
  aapt package -f -x -M build/fakefw/AndroidManifest.xml -S build/fakefw/res -F $T/fakefw.apk >/dev/null
  [ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
  for f in src/main/data/*.json; do
    java build/EncryptAsset.java "$f" "$T/assets/data/$(basename "${f%.json}").tcjson"
  done
  aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I $FRAMEWORK -I $T/fakefw.apk -A $T/assets -F $T/res.apk \
    2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' -e 'Package not found for resource' >&2)
  # the app's own R stays the one in src/main/java, whose ids res/values/public.xml pins
  rm $T/gen/com/learn/teochew/R.java
  javac -nowarn -d $T/classes $(find $T/gen src/main/java -name '*.java')
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.apk
android_custom_package=com.learn.teochew
PROPS
  ;;
compile)
  echo "$2" > $T/compile.cp
  kotlinc -cp "$2:$(aar_jars)" -d ${OUT:-$T/classes} $(cat build/sources.txt | sed 's#^#src/main/java/com/learn/teochew/#') src/main/java/com/learn/teochew/R.java src/main/java/com/learn/teochew/BuildConfig.java
  ;;
test-compile)
  [ -d src/test/kotlin ] || exit 0
  echo "$2" > $T/test.cp
  kotlinc -cp "$2:$(aar_jars)" -Xfriend-paths=$T/classes -d $T/test-classes src/test/kotlin stubs
  ;;
esac
