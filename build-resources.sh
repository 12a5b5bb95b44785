#!/usr/bin/env bash
# Makes R and the resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties):
# unpacks each AAR that Maven copied to target/aar, puts its classes on the classpath (target/classes), and compiles
# its res with ours through Debian's aapt, which also makes R for each AAR package.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # Old aapt knows neither <id> tags nor a format on a redeclared android attribute.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|' \
        -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf r && mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S ../src/test/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F headercard.apk
javac -nowarn --release 8 -d classes $(find r -name R.java)
