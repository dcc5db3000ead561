<script type="text/javascript">
// Injected before the page body. The app points the first form at doPost() and writes the
// form's original target, quoted, in place of the form property that doPost reads into target.
var submitButton = null;

// Remembers the submit button that was clicked, so that its name and value are sent too.
function getSubmit(btn) {
    submitButton = btn;
    return true;
}

// Sends the first form to the app as [action, enctype, method, form name, name1, value1, ...].
function doPost() {
    var theForm = document.forms[0];
    var target = theForm.action;
    var parms = [String(target), theForm.getAttribute("enctype") || "application/x-www-form-urlencoded",
        theForm.getAttribute("method") || "post", theForm.getAttribute("name") || ""];
    for (var i = 0; i < theForm.elements.length; i++) {
        var el = theForm.elements[i];
        var type = (el.type || "").toLowerCase();
        if (!el.name || ((type == "submit" || type == "button") && el != submitButton)
                || ((type == "checkbox" || type == "radio") && !el.checked)) {
            continue;
        }
        parms.push(el.name, String(el.value));
    }
    submitButton = null;
    window.SCRIPT_INTERFACE.doPost(parms);
}
</script>
