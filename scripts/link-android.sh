#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes go into
# target/classes), links the library's and the AARs' resources with aapt into target/res.apk,
# compiles the R classes, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Up to date when nothing that goes in is newer than the linked resources.
if [ -f "$T/res.apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aars" "$0" -newer "$T/res.apk" | head -n 1)" ]; then
    exit 0
fi
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither formats on redefined android: attributes, <id> elements, nor
        # @id/ references to ids that no values file declares.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
            -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -J "$T/gen" -F "$T/res.apk" --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
echo "android_resource_apk=$PWD/$T/res.apk" > "$T/classes/com/android/tools/test_config.properties"
