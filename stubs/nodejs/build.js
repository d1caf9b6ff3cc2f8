// Stand-in for the Node.js PDF engine, not the engine itself.
// Usage: node build.js <rhpjPath> <presetName> <outputDir> [<ditamap>]
// Reads the preset's starterPage and writes <outputDir>/<starterPage>.pdf (the name as it is when
// it ends in .pdf) naming the topics of the project's contents folder, not the version-diff
// copies under contents/contents/.
const fs = require('fs');
const path = require('path');

const [rhpjPath, presetName, outputDir, ditamap] = process.argv.slice(2);
const project = path.dirname(rhpjPath);
const preset = fs.readFileSync(path.join(project, 'publish', 'presets', presetName + '.preset'), 'utf8');
const starterPage = /<starterPage>([^<]*)<\/starterPage>/.exec(preset);
if (!starterPage) {
  console.error('The preset has no starterPage');
  process.exit(1);
}
const list = (dir) => fs.readdirSync(dir, { withFileTypes: true })
  .flatMap((e) => (e.isDirectory() ? list(path.join(dir, e.name)) : [path.join(dir, e.name)]));
const contents = path.join(project, 'contents');
const diffCopies = path.join(contents, 'contents') + path.sep;
const topics = list(contents).filter((f) => f.endsWith('.dita') && !f.startsWith(diffCopies))
  .map((f) => path.relative(contents, f));
fs.mkdirSync(outputDir, { recursive: true });
const pdf = path.join(outputDir, /\.pdf$/i.test(starterPage[1]) ? starterPage[1] : starterPage[1] + '.pdf');
fs.writeFileSync(pdf, `PDF of ${ditamap || 'the selected topics'}\n${topics.join('\n')}\n`);
console.log(`PDF engine stand-in wrote ${pdf} with ${topics.length} topics`);
