#!/usr/bin/env bash
# Maven's part of an Android build that Maven cannot do itself: puts the classes of the resolved
# AARs on the class paths, compiles the resources with Debian's aapt into R.java and a resources
# APK, and writes the test configuration that Robolectric reads.
#   $1 = project directory, $2 = build directory, $3 = framework-res.apk
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

# AAR files of a class path file written by dependency:build-classpath
aar_list() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

# Unzips an AAR once, then copies its classes and bundled jars into the given class folder.
unpack() {
  local aar=$1 classes=$2 dir
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt 1 does not read some newer resource syntax: rewrite it.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # (unzip warns on jars without META-INF: not worth showing)
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
  done
  return 0
}

main_aars=$(aar_list "$target/classpath-main.txt")
test_aars=$(aar_list "$target/classpath-test.txt" | grep -vxF "$main_aars" || true)
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $test_aars; do unpack "$aar" "$target/test-classes"; done

# Resources: the app's first (first -S wins), then each library's. R.java is generated for the
# app and for every library whose classes read their own R, except androidx.cardview whose R
# stands in src/main/java.
args=() packages=()
for aar in $main_aars; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" != androidx.cardview ] && packages+=("$package")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.weldelia.vikazimut
PROPERTIES
