// Small working replacement for the company's data server (accounting system), not the real one:
// serves products, clients, organizations and sales history from data.json beside this file,
// checks the credentials (HTTP Basic), and registers posted documents with the next number and a
// sum computed from their lines. PORT (0 = any free port) comes from the environment.
const http = require('http');
const data = require('./data.json');

let nextNumber = data.nextNumber;

function register(doc) {
  if (!data.clients.some((c) => c.id === doc.client)) {
    return { registered: false, message: 'Неизвестный контрагент: ' + doc.client };
  }
  let sum = 0;
  for (const line of doc.lines || []) {
    const product = data.products.find((p) => p.id === line.product && !p.is_group);
    if (!product) return { registered: false, message: 'Неизвестный товар: ' + line.product };
    // posted prices win; without them the catalogue price counts
    sum += line.qty * (line.price !== undefined ? line.price : product.price);
  }
  const number = 'Н-' + String(nextNumber++).padStart(6, '0');
  return { registered: true, number, sum: (Math.round(sum * 100) / 100).toFixed(2), message: 'Зарегистрирован ' + number };
}

function authorized(req) {
  const [scheme, encoded] = (req.headers.authorization || '').split(' ');
  if (scheme !== 'Basic' || !encoded) return false;
  const [user, password] = Buffer.from(encoded, 'base64').toString().split(':');
  return data.users[user] !== undefined && data.users[user] === password;
}

const server = http.createServer((req, res) => {
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  };
  if (!authorized(req)) return send(401, { error: 'unauthorized' });
  const path = req.url.replace(/^\/+/, '');
  if (req.method === 'GET' && path === 'products') return send(200, { products: data.products });
  if (req.method === 'GET' && path === 'clients') {
    return send(200, { clients: data.clients, organizations: data.organizations });
  }
  if (req.method === 'GET' && path === 'history') return send(200, { history: data.history });
  if (req.method === 'POST' && path === 'documents') {
    let body = '';
    req.on('data', (chunk) => (body += chunk));
    req.on('end', () => {
      let doc;
      try {
        doc = JSON.parse(body);
      } catch (e) {
        return send(400, { error: 'bad document' });
      }
      const answer = register(doc);
      console.log('document ' + doc.guid + ' ' + JSON.stringify(answer));
      send(200, answer);
    });
    return;
  }
  send(404, { error: 'not found' });
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
