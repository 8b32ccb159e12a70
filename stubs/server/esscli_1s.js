// Stand-in for the page script that mode=local1s fetches from http://s.test/esscli_1s.js.
// The loader runs only the block between the two markers; the code outside is the page's own.
function esscli_page_only() {
    document.write('the page part, not read by the loader');
}

/**important_for_local_client**/
var parameters = {};
parameters['url'] = 'http://127.0.0.1:8000';
parameters['folder'] = 'try';
parameters['ess_arguments'] = 'browser.linux echo';
/**important_for_local_client**/
