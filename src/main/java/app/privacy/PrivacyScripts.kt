package app.privacy

/**
 * The document-start script PrivacyMtopBridge installs on the privacy center page. It gives the page
 * window.__hhPrivacyMtopRequest(params), which posts {id, params} to the HHPrivacyMtop listener and
 * returns a promise; the bridge answers through window.__hhPrivacyMtopReply({id, result}), which
 * settles the promise with that id. Ids are word characters only, as the bridge requires.
 */
object PrivacyScripts {
    val script: String = """
        (function () {
          if (window.__hhPrivacyMtopRequest || !window.HHPrivacyMtop) return;
          var pending = {};
          var seq = 0;
          window.__hhPrivacyMtopReply = function (message) {
            if (!message || !pending[message.id]) return;
            var resolve = pending[message.id];
            delete pending[message.id];
            resolve(message.result);
          };
          window.__hhPrivacyMtopRequest = function (params) {
            return new Promise(function (resolve) {
              seq += 1;
              var id = 'r' + Date.now() + '_' + seq;
              pending[id] = resolve;
              window.HHPrivacyMtop.postMessage(JSON.stringify({ id: id, params: params || {} }));
            });
          };
        })();
    """.trimIndent()
}
