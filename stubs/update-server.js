// Small working replacement for the update server, not the real one: answers
// apk/get_upd/<device id> with the version and file that update.json gives for that device (its
// "current" entry for any other id) and serves the files under apk/. PORT (0 = any free port)
// comes from the environment.
const http = require('http');
const fs = require('fs');
const path = require('path');
const data = require('./update.json');

const server = http.createServer((req, res) => {
  const url = decodeURIComponent(req.url.replace(/^\/+/, ''));
  const query = url.match(/^apk\/get_upd\/(.*)$/);
  if (query) {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify(data.devices[query[1]] || data.current));
  }
  const file = path.join(__dirname, 'apk', path.basename(url));
  if (url.startsWith('apk/') && fs.existsSync(file)) {
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive' });
    return fs.createReadStream(file).pipe(res);
  }
  res.writeHead(404);
  res.end();
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
