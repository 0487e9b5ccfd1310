#!/usr/bin/env python3
"""Android build steps Maven has no plugin for: unpack the AARs that dependency:list names
(classes into target/classes, test ones into target/test-classes), link all resources with
Debian's aapt into R.java and resources.ap_, write each AAR's R class with the merged ids,
BuildConfig, Robolectric's test_config.properties, and unpack libtorrent4j's native library."""
import os, re, shutil, subprocess, sys, zipfile, platform

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
GEN = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.selnorel.intorrent.app"


def deps():
    for line in open(os.path.join(TARGET, "deps.txt")):
        line = re.sub(r"\x1b\[[0-9;]*m", "", line).split(" -- ")[0].strip()
        parts = line.split(":")
        if len(parts) >= 6 and os.path.isabs(parts[-1]):
            yield parts[0], parts[1], parts[2], parts[-2], parts[-1]


def unzip_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, dest)


def fix_resources(src, dest):
    """Copies an AAR's res folder, rewriting the aapt2-only forms aapt 1 rejects."""
    shutil.copytree(src, dest)
    for folder, _, files in os.walk(dest):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def read_symbols(path):
    symbols = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        symbols[(typ, name)] = (kind, value)
    return symbols


def write_r(package, rtxt, merged):
    types = {}
    for line in open(rtxt):
        kind, typ, name, _ = line.rstrip("\n").split(" ", 3)
        if (typ, name) in merged:
            types.setdefault(typ, []).append((kind, name, merged[(typ, name)][1]))
    out = os.path.join(GEN, *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as w:
        w.write("package %s;\n\npublic final class R {\n" % package)
        for typ, entries in types.items():
            w.write("  public static final class %s {\n" % typ)
            for kind, name, value in entries:
                if kind == "int[]":
                    w.write("    public static final int[] %s = %s;\n" % (name, value))
                else:
                    w.write("    public static final int %s = %s;\n" % (name, value))
            w.write("  }\n")
        w.write("}\n")


def main():
    if os.path.isdir(GEN):
        shutil.rmtree(GEN)
    os.makedirs(GEN)
    res_dirs = [os.path.join(ROOT, "src", "main", "res")]
    r_files = []
    aar_root = os.path.join(TARGET, "aars")
    if os.path.isdir(aar_root):
        shutil.rmtree(aar_root)
    for group, artifact, typ, scope, path in deps():
        if artifact == "libtorrent4j-linux":
            arch = {"x86_64": "x86_64", "amd64": "x86_64"}.get(platform.machine().lower(), platform.machine())
            with zipfile.ZipFile(path) as z:
                name = "lib/%s/libtorrent4j.so" % arch
                if name in z.namelist():
                    os.makedirs(os.path.join(TARGET, "native"), exist_ok=True)
                    with open(os.path.join(TARGET, "native", "libtorrent4j.so"), "wb") as out:
                        out.write(z.read(name))
        if typ != "aar":
            continue
        dest = os.path.join(aar_root, group + "_" + artifact)
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
        classes = TEST_CLASSES if scope == "test" else CLASSES
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                unzip_jar(jar, classes)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(aar_root, "res", group + "_" + artifact)
            fix_resources(res, fixed)
            res_dirs.append(fixed)
        rtxt = os.path.join(dest, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
            r_files.append((package, rtxt))

    symbols_dir = os.path.join(TARGET, "symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    ap = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", symbols_dir, "-F", ap]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    merged = read_symbols(os.path.join(symbols_dir, "R.txt"))
    for package, rtxt in r_files:
        if package != APP_PACKAGE:
            write_r(package, rtxt, merged)

    version = re.search(r'android:versionName="([^"]+)"', open(MANIFEST).read()).group(1)
    out = os.path.join(GEN, *APP_PACKAGE.split("."))
    with open(os.path.join(out, "BuildConfig.java"), "w") as w:
        w.write("package %s;\n\npublic final class BuildConfig {\n"
                "  public static final String APPLICATION_ID = \"%s\";\n"
                "  public static final String VERSION_NAME = \"%s\";\n}\n" % (APP_PACKAGE, APP_PACKAGE, version))

    config = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as w:
        w.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, ap, APP_PACKAGE))


if __name__ == "__main__":
    sys.exit(main())
