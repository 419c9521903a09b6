#!/bin/sh
# Run by the build (generate-sources). Unpacks the AARs that Maven copied to target/aars, puts
# their classes in target/classes, and links the app's resources with theirs through Debian's
# aapt: R for com.brivonex.topon, com.brivonex.identity and each AAR's package, and the
# resource apk that Robolectric loads (target/resources.ap_).
set -e
target=target
resources="-S src/main/res"
packages=com.brivonex.identity
mkdir -p $target/classes $target/generated-sources/r
for aar in $target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -d "$dir/res" ]; then
        resources="$resources -S $dir/res"
        # This aapt reads ids declared as <item type="id">, not as <id>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    if [ -f "$dir/classes.jar" ]; then (cd $target/classes && jar xf "../aars/$(basename "$dir")/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay -J $target/generated-sources/r -M src/main/AndroidManifest.xml \
    $resources -I /usr/share/android-framework-res/framework-res.apk -F $target/resources.ap_ \
    --extra-packages "$packages"
