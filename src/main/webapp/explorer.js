// The artifact explorer page: a folder listing with breadcrumb, quick-open search, file preview and SHA-256,
// all through the explorer action's JSON endpoints. The view hands over its URLs as data attributes.
(function () {
  var root = document.getElementById('artifact-explorer');
  var api = root.dataset.explorerUrl, files = root.dataset.artifactUrl, max = root.dataset.maxEntries;
  var search = el('input'), results = el('ul'), message = el('p'), crumbs = el('nav'), list = el('table');
  var preview = el('div'), index = null, indexTruncated = false;
  search.placeholder = 'Quick open: type part of a file path';
  root.append(search, results, message, crumbs, list, preview);

  function el(tag, text) {
    var e = document.createElement(tag);
    if (text != null) e.textContent = text;
    return e;
  }

  function link(text, go) {
    var a = el('a', text);
    a.href = '#';
    a.onclick = function () { go(); return false; };
    return a;
  }

  // Answers are {"status":"ok","data":…} or {"status":"error","message":…}.
  function get(endpoint, path, done, fail) {
    fail = fail || function (m) { message.textContent = m; };
    fetch(api + endpoint + (path == null ? '' : '?path=' + encodeURIComponent(path)))
      .then(function (r) { return r.json(); })
      .then(function (j) { if (j.status === 'ok') done(j.data); else fail(j.message); })
      .catch(function (e) { fail(String(e)); });
  }

  function size(n) {
    return n < 1024 ? n + ' B' : n < 1048576 ? (n / 1024).toFixed(1) + ' KiB' : (n / 1048576).toFixed(1) + ' MiB';
  }

  function folderOf(path) {
    return path.slice(0, Math.max(0, path.lastIndexOf('/')));
  }

  function open(path) {
    var parts = path ? path.split('/') : [];
    message.textContent = '';
    crumbs.textContent = '';
    list.textContent = '';
    crumbs.append(link('(root)', function () { open(''); }));
    parts.forEach(function (part, i) {
      crumbs.append(' / ', link(part, function () { open(parts.slice(0, i + 1).join('/')); }));
    });
    get('tree', path, function (d) {
      d.entries.forEach(function (e) {
        var row = list.insertRow();
        row.insertCell().append(link(e.name + (e.directory ? '/' : ''), function () {
          if (e.directory) open(e.path); else show(e.path);
        }));
        row.insertCell().textContent = e.directory ? '' : size(e.size);
        row.insertCell().textContent = new Date(e.lastModified).toLocaleString();
      });
      if (d.truncated) message.textContent = 'This list was cut at ' + max + ' entries.';
    });
  }

  function show(path) {
    get('preview', path, function (d) {
      var download = el('a', 'Download'), digest = el('code'), button = el('button', 'SHA-256');
      download.href = files + path.split('/').map(encodeURIComponent).join('/');
      button.onclick = function () {
        get('sha256', path, function (h) { digest.textContent = h.sha256; }, function (m) { digest.textContent = m; });
      };
      preview.textContent = '';
      preview.append(el('h2', d.name), el('p', size(d.size) + ', ' + new Date(d.lastModified).toLocaleString()),
        download, ' ', button, ' ', digest);
      if (d.truncated) preview.append(el('p', 'The preview was cut; download the file to see all of it.'));
      if (d.binary) {
        preview.append(el('p', 'binary file'));
      } else if (d.renderedHtml != null) {
        // Rendered on the server with raw HTML escaped and unsafe links removed.
        var html = el('div');
        html.innerHTML = d.renderedHtml;
        preview.append(html);
      } else {
        preview.append(el('pre', d.text));
      }
    });
  }

  function filter() {
    var typed = search.value.toLowerCase();
    results.textContent = '';
    if (!typed) return;
    index.filter(function (f) { return f.toLowerCase().indexOf(typed) >= 0; }).forEach(function (f) {
      var item = el('li');
      item.append(link(f, function () { results.textContent = ''; open(folderOf(f)); show(f); }));
      results.append(item);
    });
    if (indexTruncated) results.append(el('li', 'The search index was cut at ' + max + ' files.'));
  }

  // The index is loaded once, when the box is first used.
  search.oninput = function () {
    if (index) {
      filter();
    } else if (index === null) {
      index = false;
      get('searchIndex', null, function (d) { index = d.files; indexTruncated = d.truncated; filter(); });
    }
  };

  open(root.dataset.initialPath);
})();
