// Мост к приложению: most('imya', [аргументы]) → Promise с ответом.
// Приложение даёт объект gramMost только своим страницам; ответ приходит как {"id":N,"otvet":...}.
(function () {
  var sleduyushchij = 0, zhdut = {};
  if (window.gramMost) {
    gramMost.onmessage = function (e) {
      var o = JSON.parse(e.data), f = zhdut[o.id];
      if (f) { delete zhdut[o.id]; f(o.otvet); }
    };
  }
  window.most = function (imya, a) {
    return new Promise(function (gotovo, oshibka) {
      if (!window.gramMost) { oshibka(new Error('gramMost')); return; }
      var id = ++sleduyushchij;
      zhdut[id] = gotovo;
      gramMost.postMessage(JSON.stringify({id: id, imya: imya, a: a || []}));
    });
  };
})();
