// Stand-in for the three outside servers of McpServerIxlalix, all on one localhost port (PORT, default 8090):
// the chat model (OpenAI's POST /v1/chat/completions), the Keycloak token endpoint and BackIxlalix's Power BI
// query endpoint, which runs EVALUATE 'Table' against stubs/data.json. Start it with: node stubs/ixlalix-stubs.js
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const props = Object.fromEntries(fs.readFileSync(path.join(__dirname, '../src/main/resources/application.properties'), 'utf8')
  .split('\n').filter(l => l.includes('=') && !l.startsWith('#')).map(l => [l.slice(0, l.indexOf('=')).trim(), l.slice(l.indexOf('=') + 1).trim()]));
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const tokens = new Map(); // token -> expiry in ms
const TOKEN_SECONDS = 300;
const PORT = process.env.PORT || 8090;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function token(form, res) {
  const expected = { username: props['auth.username'], password: props['auth.password'],
    client_id: props['auth.client-id'], grant_type: props['auth.grant-type'] };
  if (Object.entries(expected).some(([k, v]) => form.get(k) !== v)) {
    return send(res, 401, { error: 'invalid_grant', error_description: 'Invalid user credentials' });
  }
  const accessToken = crypto.randomBytes(24).toString('hex');
  tokens.set(accessToken, Date.now() + TOKEN_SECONDS * 1000);
  send(res, 200, { access_token: accessToken, expires_in: TOKEN_SECONDS, token_type: 'Bearer' });
}

function query(req, body, res) {
  const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (!(tokens.get(bearer) > Date.now())) return send(res, 401, { error: 'Token inválido o expirado' });
  const dax = ((body.queries || [])[0] || {}).query || '';
  const m = dax.match(/^\s*EVALUATE\s+'?([\wÀ-ÿ]+)'?\s*$/i);
  if (!m) return send(res, 200, { status: 'error', error: 'Consulta DAX no soportada: ' + dax });
  const table = Object.keys(data).find(t => Array.isArray(data[t]) && t.toLowerCase() === m[1].toLowerCase());
  if (!table) return send(res, 200, { status: 'error', error: `La tabla '${m[1]}' no existe en el modelo` });
  send(res, 200, { status: 'success', results: data[table] });
}

function text(message) {
  const c = (message || {}).content;
  return Array.isArray(c) ? c.map(p => p.text || '').join('') : (c || '');
}

function chat(body, res) {
  const messages = body.messages || [];
  const system = messages.filter(m => m.role === 'system').map(text).join('\n');
  const user = text(messages.filter(m => m.role === 'user').pop());
  const name = (system.match(/^(?:Te diriges a|Usuario actual): ([^(\n]+)/m) || [])[1];
  const hello = name ? `Hola ${name.trim()}` : 'Hola';
  let answer;
  if (user.startsWith('Consulta del usuario:')) {
    const [question, rowsText = ''] = user.slice('Consulta del usuario:'.length).split('\n\nDatos de Power BI:');
    const rows = rowsText.trim().replace(/^\[\{|\}\]$/g, '').split('}, {').filter(r => r);
    answer = `${hello}, sobre "${question.trim()}" encontré ${rows.length} registro(s): ` + rows.map(r => `(${r})`).join('; ') + '.';
  } else {
    const tables = [...new Set([...system.matchAll(/'([\wÀ-ÿ]+)'/g)].map(m => m[1]))];
    const table = tables.find(t => user.toLowerCase().includes(t.toLowerCase()));
    answer = table ? "```dax\nEVALUATE '" + table + "'\n```"
      : `DIRECT_RESPONSE: ${hello}, soy el asistente de datos de Ixlalix. Pregúntame por ${tables.join(' o ')}.`;
  }
  send(res, 200, { id: 'chatcmpl-' + crypto.randomUUID(), object: 'chat.completion', created: Math.floor(Date.now() / 1000),
    model: body.model || 'stub', choices: [{ index: 0, message: { role: 'assistant', content: answer }, finish_reason: 'stop' }],
    usage: { prompt_tokens: 0, completion_tokens: 0, total_tokens: 0 } });
}

http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', chunk => raw += chunk);
  req.on('end', () => {
    try {
      const url = req.url.split('?')[0];
      if (req.method !== 'POST') return send(res, 405, { error: 'POST only' });
      if (url === new URL(props['auth.login.url']).pathname) return token(new URLSearchParams(raw), res);
      if (url === new URL(props['back-ixlalix.url']).pathname) return query(req, JSON.parse(raw), res);
      if (url.endsWith('/chat/completions')) return chat(JSON.parse(raw), res);
      send(res, 404, { error: 'Not found: ' + url });
    } catch (e) {
      send(res, 400, { error: e.message });
    }
  });
}).listen(PORT, 'localhost', () => console.log('Ixlalix stand-ins on port ' + PORT));
