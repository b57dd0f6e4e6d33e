# Unpacks the AARs (target/aar.list) into target/classes; makes R there and target/res.apk with aapt.
set -e
cd target
rm -rf aars r
mkdir -p aars classes r
res=(-S ../src/main/res)
packages=
for aar in $(sed -n 's/.*=//p' aar.list); do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk --extra-packages "${packages#:}"
javac -nowarn -d classes $(find r -name '*.java')
