// Android steps of the Maven build (run by gmavenplus in generate-sources):
// picks the packages to compile, unpacks the AARs (their classes.jar goes on the class path),
// pins R.java's ids in a public.xml, runs Debian's aapt for the resource table and the libraries'
// R classes, and writes the file that tells Robolectric where the manifest and resources are.
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def app = new File(base, 'src/main/java/com/ellatra/app')
def run = { List cmd ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$out")
}

// 1. The packages to compile: all of src/main/java, or the listed ones ("root" = files at the top).
def prop = { String k -> session.userProperties[k] ?: project.properties[k] }
def packages = prop('ellatra.packages').split(',')*.trim()
if (packages != ['all']) {
    def sel = new File(target, 'src-sel/com/ellatra/app')
    run(['rm', '-rf', new File(target, 'src-sel')]); sel.mkdirs()
    project.compileSourceRoots.clear()
    project.addCompileSourceRoot(new File(target, 'src-sel').path)
    app.eachFile { f ->
        if (f.isDirectory()) {
            if (packages.contains(f.name)) project.addCompileSourceRoot(f.path)
        } else if (f.name.endsWith('.java') || packages.contains('root')) {
            Files.createSymbolicLink(new File(sel, f.name).toPath(), f.toPath())
        }
    }
}
project.addTestCompileSourceRoot(new File(base, 'stubs').path)

// 2. AARs: classes.jar on the class path, res/R.txt/manifest kept for aapt.
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!new File(dir, 'classes.jar').exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            if (!(e.name == 'classes.jar' || e.name == 'R.txt' || e.name == 'AndroidManifest.xml' || e.name.startsWith('res/'))) return
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            if (e.name.startsWith('res/values') && e.name.endsWith('.xml')) {
                // Two forms aapt 1 rejects.
                out.text = zip.getInputStream(e).getText('UTF-8')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    .replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            } else {
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        zip.close()
        if (!new File(dir, 'classes.jar').exists()) new java.util.jar.JarOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler.addedToClasspath = true
    aars << dir
}

// 3. public.xml: each id of R.java keeps its value in the resource table.
def pub = new File(target, 'res-public/values/public.xml')
pub.parentFile.mkdirs()
def sb = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
def type = null
new File(app, 'R.java').eachLine { l ->
    def c = (l =~ /class (\w+) \{/)
    if (c.find() && c.group(1) != 'R') type = c.group(1)
    def m = (l =~ /int (\w+) = (\d+);/)
    if (m.find()) {
        def name = type == 'style' ? m.group(1).replace('_', '.') : m.group(1)
        sb << "  <public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(m.group(2) as int)}\"/>\n"
    }
}
pub.text = sb.append('</resources>\n').toString()

// 4. Manifest for aapt and Robolectric: the app's, with the test AARs' activities.
def manifest = new File(base, 'src/main/AndroidManifest.xml').text
def extra = aars.findAll { it.name.startsWith('androidx.compose.ui-ui-test-manifest') || it.name == 'androidx.test-core' }
    .collect { (new File(it, 'AndroidManifest.xml').text =~ /(?s)<activity(?:[^>]*?\/>|.*?<\/activity>)/).collect { it }.join('\n') }
def merged = new File(target, 'AndroidManifest.xml')
merged.text = manifest.replace('</application>', extra.join('\n') + '\n    </application>')

// 5. Assets: the app's, and the flash looks' identity LUTs.
def assets = new File(target, 'assets')
run(['rm', '-rf', assets])
def srcAssets = new File(base, 'src/main/assets')
if (srcAssets.exists()) run(['cp', '-r', srcAssets.path + '/.', assets.path + '/'])
def flashIds = (new File(app, 'edit/Looks.kt').text =~ /FlashSpec\("([\w-]+)"/).collect { it[1] }.unique()
def lut = new File(assets, 'flash'); lut.mkdirs()
flashIds.each { id -> new File(lut, "${id}.lut").bytes = identityLut() }

// 6. aapt: resource table (apk) and the libraries' R classes.
def libs = aars.findAll { new File(it, 'R.txt').exists() && new File(it, 'R.txt').length() > 0 }
def libPkgs = libs.collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }.unique()
def genR = new File(target, 'gen-r'); run(['rm', '-rf', genR]); genR.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', merged, '-I', prop('framework.res'), '-A', assets,
           '-F', new File(target, 'ellatra.apk'), '-J', genR,
           '--custom-package', libPkgs[0], '--extra-packages', libPkgs.drop(1).join(':'),
           '-S', pub.parentFile.parentFile, '-S', new File(base, 'src/main/res')]
libs.each { if (new File(it, 'res').exists()) cmd += ['-S', new File(it, 'res')] }
run(cmd)
project.addCompileSourceRoot(genR.path)
log.info("compile roots: ${project.compileSourceRoots}; aar files: ${project.artifacts.findAll { it.type == 'aar' }.collect { it.file.name }.unique()}")

// 7. Where Robolectric finds them.
def cfg = new File(target, 'test-config/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${new File(target, 'ellatra.apk').path}\nandroid_custom_package=com.ellatra.app\n"

// 33³ RGB nodes, red fastest, blue slowest (edit/FlashEngine.kt's layout), each node its own colour.
byte[] identityLut() {
    def n = 33
    def t = new byte[n * n * n * 3]
    def i = 0
    for (b in 0..<n) for (g in 0..<n) for (r in 0..<n) {
        [r, g, b].each { t[i++] = (byte) Math.round(it * 255 / (n - 1)) }
    }
    t
}
