# Unpack the AARs that copy-dependencies put in target/aar, compile app + AAR resources with aapt v1,
# build the R classes, and put every AAR's classes into target/classes (on the compile and test class path).
set -e
cd target
S=""; P=""
for a in aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 knows neither <id name=".."/>, nor a format on a framework attr in a declare-styleable, nor forward @id/ refs
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values/values.xml
sed -i 's#"@id/#"@+id/#g' aar/*/res/layout*/*.xml
mkdir -p r classes
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -J r --extra-packages ${P#:} -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
for a in aar/*.aar; do unzip -qo ${a%.aar}/classes.jar -d classes; done
