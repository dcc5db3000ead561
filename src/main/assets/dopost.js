<script type="text/javascript">
// Injected before the page body. The app points the first form at doPost() and writes the
// form's original target, quoted, in place of the form property that doPost reads into target.
var submitButton = null;

// Remembers the submit button that was clicked, so that its name and value are sent too.
function getSubmit(btn) {
    submitButton = btn;
    return true;
}

// Collects the first form as [action, enctype, method, form name, name1, value1, ...] and hands
// it to the app, which sends the request.
function doPost() {
    var theForm = document.forms[0];
    var target = theForm.action;
    var enctype = theForm.getAttribute("enctype") || "application/x-www-form-urlencoded";
    var method = theForm.getAttribute("method") || "post";
    var formName = theForm.getAttribute("name") || theForm.getAttribute("id") || "";
    var parms = [String(target), String(enctype), String(method), String(formName)];
    var i, j, el, type;
    for (i = 0; i < theForm.elements.length; i++) {
        el = theForm.elements[i];
        if (!el.name || el.disabled) {
            continue;
        }
        type = (el.type || "").toLowerCase();
        if (type == "submit" || type == "image" || type == "button" || type == "reset" || type == "file") {
            if (el == submitButton) {
                parms.push(String(el.name), String(el.value));
            }
            continue;
        }
        if ((type == "checkbox" || type == "radio") && !el.checked) {
            continue;
        }
        if (type == "select-multiple") {
            for (j = 0; j < el.options.length; j++) {
                if (el.options[j].selected) {
                    parms.push(String(el.name), String(el.options[j].value));
                }
            }
            continue;
        }
        parms.push(String(el.name), String(el.value));
    }
    submitButton = null;
    window.SCRIPT_INTERFACE.doPost(parms);
}
</script>
