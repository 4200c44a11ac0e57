// The artifact summary: the size and SHA-256 of archived files, from their run's artifact-explorer endpoints,
// beside each artifact link on run and job pages, and for the file of a fingerprint page.
(function () {
  function get(url, done, fail) {
    fetch(url)
      .then(function (r) { return r.json(); })
      .then(function (j) { if (j.status === 'ok') done(j.data); else fail(j.message); })
      .catch(function (e) { fail(String(e)); });
  }

  // Writes the summary of run + 'artifact/' + path after the element.
  function summarize(after, run, path) {
    var out = document.createElement('span'), api = run + 'artifact-explorer/', size = '', digest = '';
    function draw() { out.textContent = ' [' + size + (size && digest ? ', ' : '') + digest + ']'; }
    after.after(out);
    get(api + 'tree?path=' + encodeURIComponent(path.slice(0, Math.max(0, path.lastIndexOf('/')))), function (d) {
      d.entries.forEach(function (e) { if (e.path === path) size = e.size + ' bytes'; });
      draw();
    }, function (m) { size = m; draw(); });
    get(api + 'sha256?path=' + encodeURIComponent(path), function (d) { digest = 'SHA-256 ' + d.sha256; draw(); },
      function (m) { digest = m; draw(); });
  }

  var here = location.pathname, m = /^(.*\/)artifact\/(.+)\/\*fingerprint\*\/?$/.exec(here);
  if (m) {
    summarize(document.querySelector('h1'), m[1], decodeURIComponent(m[2]));
  } else if (/^(.*)\/fingerprint\/[0-9a-fA-F]+\/?$/.test(here)) {
    // The page names the file and links to the build that archived it; find the file there by name.
    var name = document.querySelector('h1').textContent.trim();
    var build = Array.prototype.find.call(document.links, function (a) { return /\/\d+\/$/.test(a.pathname); });
    get(build.pathname + 'artifact-explorer/searchIndex', function (d) {
      var path = d.files.find(function (f) { return f.split('/').pop() === name; });
      if (path) summarize(document.querySelector('h1'), build.pathname, path);
    }, function () {});
  } else {
    Array.prototype.forEach.call(document.links, function (a) {
      var link = /^(.*\/)artifact\/(.*[^/])$/.exec(a.pathname);
      if (link) summarize(a, link[1], decodeURIComponent(link[2]));
    });
  }
})();
