// Page side of the bridge. Pages call iwop.call(command, params, {success, fail, progress});
// the app answers through iwop.triggerSuccess/triggerFail/triggerProgress(callbackId, ...) and
// sends page events (onPageResume, onNetworkStatusChange, ...) through iwop.triggerEvent(name, data).
(function () {
    if (window.iwop) return;
    var callbacks = {};
    var listeners = {};
    var seq = 0;

    function take(id) {
        var c = callbacks[id];
        delete callbacks[id];
        return c || {};
    }

    window.iwop = {
        call: function (command, params, handlers) {
            var callbackId = command + '_' + (++seq) + '_' + new Date().getTime();
            callbacks[callbackId] = handlers || {};
            window.command.postMessage(JSON.stringify({
                callbackId: callbackId,
                command: command,
                params: params || {}
            }));
            return callbackId;
        },
        on: function (event, fn) {
            (listeners[event] = listeners[event] || []).push(fn);
        },
        off: function (event, fn) {
            listeners[event] = (listeners[event] || []).filter(function (f) { return f !== fn; });
        },
        triggerSuccess: function (callbackId, res) {
            var c = take(callbackId);
            if (c.success) c.success(res);
        },
        triggerFail: function (callbackId, errorCode, errorDetails, res) {
            var c = take(callbackId);
            if (c.fail) c.fail(errorCode, errorDetails, res);
        },
        triggerProgress: function (callbackId, progress, total, loaded) {
            var c = callbacks[callbackId] || {};
            if (c.progress) c.progress(progress, total, loaded);
        },
        triggerEvent: function (event, data) {
            (listeners[event] || []).slice().forEach(function (fn) { fn(data); });
        }
    };
})();
