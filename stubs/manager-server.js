// Stand-in for the company's manager server (socket.io), not the real one: it registers devices
// and answers with their settings, reports the access flag (always false here: the access gate
// stays closed), hands out pending messages and logs location reports to stdout.
// PORT (0 = any free port) and DATA_URL (the data server's address, ending with '/') come from
// the environment; settings and messages from manager.json beside this file.
const http = require('http');
const { Server } = require('socket.io');
const data = require('./manager.json');

const dataUrl = process.env.DATA_URL || 'http://127.0.0.1:8081/';
const server = http.createServer();
const io = new Server(server);

io.on('connection', (socket) => {
  socket.on('register', (device, answer) => {
    console.log('register ' + JSON.stringify(device));
    // the same data server under the two names the app can choose between
    const settings = Object.assign({}, data.settings, {
      URL_INTERNET: dataUrl,
      URL_LOCAL: dataUrl.replace('127.0.0.1', 'localhost'),
    });
    if (typeof answer === 'function') answer(settings);
    socket.emit('active', { active: false });
    socket.emit('messages', { messages: data.messages.map((m) => ({ id: m.id })) });
  });
  socket.on('getMessage', (request) => {
    const message = data.messages.find((m) => m.id === request.id);
    if (message) socket.emit('newMessage', message);
  });
  // Socket.send("moving", json) arrives as a "message" event
  socket.on('message', (type, report) => {
    console.log(type + ' ' + JSON.stringify(report));
  });
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
