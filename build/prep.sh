# Compiles src/main/res with Debian's aapt into the resource apk Robolectric reads, writes R for
# the AAR packages and the SDK packages, and puts the AARs' classes on the class path.
set -e
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P="com.miterio.fidouaf:com.miterio.exception:com.miterio.cgimagerecognitionsdk"
for f in $T/deps/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -q -o $f -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes
  for j in $T/aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -d $T/aar/$n/res ] && [ -n "$(ls $T/aar/$n/res)" ]; then S="$S -S $T/aar/$n/res"; fi
  pk=$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | head -1 | cut -d'"' -f2); P="$P:$pk"
done
find $T/aar -path "*/res/values*/*.xml" -exec sed -i -E "s#<id name=\"([^\"]*)\" */>#<item type=\"id\" name=\"\1\"/>#g" {} +
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages $P
# The app's own R is src/main/java/ted/android/fartrustapplication/R.java; public.xml keeps aapt's ids equal to it.
rm -f $T/generated-sources/r/ted/android/fartrustapplication/R.java
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ted.android.fartrustapplication\n" \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
