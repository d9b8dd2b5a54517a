// 셸 다리(안드로이드): 쪽의 요청을 JSON 한 줄로 window.JensShell.post 에 보내고,
// 셸이 window.__jensReceive 로 건네는 줄(답 또는 알림)을 쪽에 넘긴다.
(function () {
  let next = 0;
  const waiting = new Map();
  const listeners = [];
  window.jens = {
    // 답이 오면 풀리는 약속을 돌려준다. 약속의 id 는 보낸 요청의 id 다.
    request(op, args, onEvent) {
      const id = "page-" + (++next);
      const reply = new Promise((resolve) => waiting.set(id, { resolve, onEvent }));
      reply.id = id;
      window.JensShell.post(JSON.stringify(Object.assign({}, args, { id: id, op: op })));
      return reply;
    },
    // 요청에 딸리지 않은 알림(host.update, host.full_exit 등)을 받는다.
    on(listener) { listeners.push(listener); }
  };
  window.__jensReceive = function (line) {
    const message = JSON.parse(line);
    const asker = waiting.get(message.id);
    if (asker && message.event) { if (asker.onEvent) asker.onEvent(message); return; }
    if (asker) { waiting.delete(message.id); asker.resolve(message); return; }
    listeners.forEach((listener) => listener(message));
  };
})();
