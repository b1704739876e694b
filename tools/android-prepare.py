#!/usr/bin/env python3
"""Build step between Maven's dependency copy and the compilers (run by exec-maven-plugin).

  1. unzip every AAR under --aar-dir/{main,test} (copied there by maven-dependency-plugin);
  2. put the classes of each AAR (classes.jar + libs/*.jar) into target/classes (main AARs)
     or target/test-classes (test-only AARs), which Maven puts on the class path anyway;
  3. run Debian's aapt (v1) on the app's res/ and every AAR's res/ against Debian's
     framework-res.apk: R.java for the app package and every library package, a resources
     apk (binary resources) for Robolectric, and R.txt;
  4. write com/android/tools/test_config.properties into target/test-classes for Robolectric.

aapt 1 links against framework-res.apk of Android 10 (API 29), so library resources that name
newer framework attributes (android:lStar, ...) are dropped from the copies that aapt reads;
resource folders for API > 29 (values-v31, ...) are left out by --max-res-version.
"""
import argparse, hashlib, json, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"

def log(*a):
    print("[android-prepare]", *a, file=sys.stderr)

def aars(d):
    out = []
    for root, _, files in os.walk(d):
        for f in files:
            if f.endswith(".aar"):
                out.append(os.path.join(root, f))
    return sorted(out)

def unzip_aar(aar, dest):
    if os.path.isdir(dest) and os.path.getmtime(dest) >= os.path.getmtime(aar):
        return
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    os.utime(dest)

def merge_jar_into(jar, classes_dir, seen, services):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n == "META-INF/MANIFEST.MF" or n.endswith(("module-info.class",)):
                continue
            if n.startswith("META-INF/services/"):
                services.setdefault(n, []).append(z.read(n).decode("utf-8", "replace"))
                continue
            if n in seen and n.endswith(".kotlin_module"):
                log(f"warning: {n} in both {seen[n]} and {jar}")
            seen[n] = jar
            target = os.path.join(classes_dir, n)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(info) as src, open(target, "wb") as dst:
                shutil.copyfileobj(src, dst)

def put_classes(lib_dirs, classes_dir, stamp_key):
    stamp = os.path.join(classes_dir, ".aar-classes.stamp")
    if os.path.exists(stamp) and open(stamp).read() == stamp_key:
        return
    os.makedirs(classes_dir, exist_ok=True)
    seen, services = {}, {}
    n = 0
    for d in lib_dirs:
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for j in jars:
            if os.path.exists(j):
                merge_jar_into(j, classes_dir, seen, services)
                n += 1
    for name, parts in services.items():
        target = os.path.join(classes_dir, name)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")
    open(stamp, "w").write(stamp_key)
    log(f"{n} jars from {len(lib_dirs)} AARs -> {classes_dir} ({len(seen)} files)")

def manifest_package(d):
    m = os.path.join(d, "AndroidManifest.xml")
    if not os.path.exists(m):
        return None
    return ET.parse(m).getroot().get("package")

def framework_attrs(framework, cache):
    if os.path.exists(cache):
        return set(open(cache).read().split())
    out = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
    names = set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_.]+)", out))
    os.makedirs(os.path.dirname(cache), exist_ok=True)
    open(cache, "w").write("\n".join(sorted(names)))
    return names

ATTR_REF = re.compile(r'\sandroid:([A-Za-z_]\w*)\s*=|name="android:([A-Za-z_]\w*)"|\?android:(?:attr/)?([A-Za-z_]\w*)')

def filter_res(src, dst, known, stats):
    """Copy a res/ folder, dropping what aapt 1 cannot link against framework-res API 29."""
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        for f in files:
            s = os.path.join(root, f)
            t = os.path.join(dst, rel, f)
            os.makedirs(os.path.dirname(t), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy2(s, t)
                continue
            text = open(s, encoding="utf-8").read()
            # aapt2 shorthand that aapt 1 rejects ("Found tag id where item is expected")
            text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            unknown = {n for m in ATTR_REF.findall(text) for n in m if n and n not in known}
            if unknown:
                for u in unknown:
                    # <attr name="android:X"/> in declare-styleable, <item name="android:X">..</item> in styles,
                    # android:X="..." on elements, ?android:attr/X values
                    text = re.sub(r'\s*<attr name="android:%s"\s*/>' % u, "", text)
                    text = re.sub(r'\s*<item name="android:%s">.*?</item>' % u, "", text, flags=re.S)
                    text = re.sub(r'\s+android:%s="[^"]*"' % u, "", text)
                    text = re.sub(r'\s*<item name="[^"]+">\?android:(?:attr/)?%s</item>' % u, "", text)
                stats.update(unknown)
            open(t, "w", encoding="utf-8").write(text)

def merged_manifest(app_manifest, test_lib_dirs, out):
    """The app manifest plus the components of test-only AARs (e.g. ui-test-manifest's ComponentActivity)."""
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    tree = ET.parse(app_manifest)
    app = tree.getroot().find("application")
    have = {e.get(f"{{{ANDROID_NS}}}name") for e in app}
    for d in test_lib_dirs:
        m = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(m):
            continue
        r = ET.parse(m).getroot()
        pkg = r.get("package")
        la = r.find("application")
        if la is None:
            continue
        for e in la:
            if e.tag not in ("activity", "activity-alias"):
                continue
            name = e.get(f"{{{ANDROID_NS}}}name")
            if name.startswith("."):
                name = pkg + name
                e.set(f"{{{ANDROID_NS}}}name", name)
            if name in have:
                continue
            for k in list(e.attrib):
                if k.startswith("{http://schemas.android.com/tools}"):
                    del e.attrib[k]
            app.append(e)
            have.add(name)
    tree.write(out, encoding="utf-8", xml_declaration=True)

def stage_sources(src, listing, stage):
    """Copy the listed part of src/main/java (folders with /**, folders, single files, globs) to the stage."""
    import glob
    shutil.rmtree(stage, ignore_errors=True)
    n = 0
    for line in open(listing, encoding="utf-8"):
        entry = line.split("#", 1)[0].strip()
        if not entry:
            continue
        pattern = entry[:-3] + "/*" if entry.endswith("/**") and "*" not in entry[:-3] else entry
        matches = glob.glob(os.path.join(src, pattern), recursive=True)
        if not matches:
            raise SystemExit(f"{listing}: '{entry}' matches nothing under {src}")
        for m in matches:
            if os.path.isfile(m) and m.endswith((".kt", ".java")):
                t = os.path.join(stage, os.path.relpath(m, src))
                os.makedirs(os.path.dirname(t), exist_ok=True)
                shutil.copy2(m, t)
                n += 1
    log(f"staged {n} source files from {listing} -> {stage}")

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--aar-dir", required=True)
    ap.add_argument("--manifest", required=True)
    ap.add_argument("--res", required=True)
    ap.add_argument("--assets", default=None)
    ap.add_argument("--framework", required=True)
    ap.add_argument("--package", required=True)
    ap.add_argument("--out", required=True)  # target/
    ap.add_argument("--max-res-version", default="29")
    ap.add_argument("--deps-txt", default=None)   # deps/android-deps.txt
    ap.add_argument("--deps-pom", default=None)   # deps/android-deps.pom.xml generated from it
    ap.add_argument("--extra-r-packages", default="")  # project packages that read an R class of their own
    ap.add_argument("--src", default=None)            # src/main/java
    ap.add_argument("--sources-list", default=None)   # the list of what is in the build
    ap.add_argument("--stage", default=None)          # target/main-src: the staged copy the compilers read
    a = ap.parse_args()
    if a.src and a.sources_list and a.stage:
        stage_sources(a.src, a.sources_list, a.stage)

    if shutil.which("aapt") is None or not os.path.exists(a.framework):
        raise SystemExit("aapt or framework-res.apk missing: apt-get install -y aapt android-framework-res")
    if a.deps_txt and a.deps_pom:
        want = hashlib.sha1(open(a.deps_txt, "rb").read()).hexdigest()
        if f"source-sha1: {want}" not in open(a.deps_pom).read():
            raise SystemExit(f"{a.deps_pom} is older than {a.deps_txt}: run "
                             f"python3 tools/resolve-android-deps.py {a.deps_txt} {a.deps_pom}")

    out = a.out
    work = os.path.join(out, "android")
    lib_dirs = {"main": [], "test": []}
    for kind in ("main", "test"):
        base = os.path.join(a.aar_dir, kind)
        for f in aars(base):
            rel = os.path.relpath(f, base)[:-4]
            dest = os.path.join(work, "aar-x", kind, rel)
            unzip_aar(f, dest)
            lib_dirs[kind].append(dest)
    key = lambda ds: hashlib.sha1("\n".join(ds).encode()).hexdigest()
    put_classes(lib_dirs["main"], os.path.join(out, "classes"), key(lib_dirs["main"]))
    put_classes(lib_dirs["test"], os.path.join(out, "test-classes"), key(lib_dirs["test"]))
    log(f"AARs: {len(lib_dirs['main'])} main, {len(lib_dirs['test'])} test-only")

    # ---- resources
    known = framework_attrs(a.framework, os.path.join(work, "framework-attrs.txt"))
    filtered_root = os.path.join(work, "res-filtered")
    shutil.rmtree(filtered_root, ignore_errors=True)
    res_dirs, packages, assets, dropped = [a.res], [], [], set()
    for d in lib_dirs["main"] + lib_dirs["test"]:
        pkg = manifest_package(d)
        r = os.path.join(d, "res")
        if os.path.isdir(r) and any(os.scandir(r)):
            fr = os.path.join(filtered_root, os.path.relpath(d, os.path.join(work, "aar-x")))
            filter_res(r, fr, known, dropped)
            res_dirs.append(fr)
        rtxt = os.path.join(d, "R.txt")
        if pkg and pkg != a.package and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in packages:
            packages.append(pkg)
        if os.path.isdir(os.path.join(d, "assets")):
            assets.append(os.path.join(d, "assets"))
    if dropped:
        log(f"dropped framework attributes unknown to API 29: {' '.join(sorted(dropped))}")

    manifest = os.path.join(work, "AndroidManifest.xml")
    merged_manifest(a.manifest, lib_dirs["test"], manifest)

    gen = os.path.join(out, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "--max-res-version", a.max_res_version,
           "-M", manifest, "-I", a.framework, "-J", gen, "-F", apk,
           "--output-text-symbols", work]
    for r in res_dirs:
        cmd += ["-S", r]
    if a.assets and os.path.isdir(a.assets):
        cmd += ["-A", a.assets]
    packages += [x for x in a.extra_r_packages.split(":") if x and x not in packages]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    open(os.path.join(work, "aapt-command.txt"), "w").write(" \\\n  ".join(cmd) + "\n")
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout[-6000:] + r.stderr[-10000:])
        raise SystemExit(f"aapt failed ({r.returncode}); command in {work}/aapt-command.txt")
    log(f"aapt: {len(res_dirs)} res folders, R for {1 + len(packages)} packages -> {gen}, {apk}")

    cfg_dir = os.path.join(out, "test-classes", "com", "android", "tools")
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n")
        f.write(f"android_resource_apk={os.path.abspath(apk)}\n")
        f.write(f"android_custom_package={a.package}\n")

if __name__ == "__main__":
    main()
