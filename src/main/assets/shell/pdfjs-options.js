// 앱 안의 pdf.js 보기 설정: viewer.mjs 가 webviewerloaded 를 알린 뒤, 문서를 열기 전에 바꾼다.
// 보기가 today.html 안의 틀(iframe)에 있으면 그 알림은 바깥 문서로 간다.
(function () {
  parent.document.addEventListener("webviewerloaded", function (event) {
    const options = event.detail.source.PDFViewerApplicationOptions;
    options.set("disablePreferences", true);   // 앱 밖에 둔 설정을 읽지 않는다
    options.set("disableHistory", true);       // 주소 창이 없다
    options.set("annotationEditorMode", -1);   // 편집 도구를 끈다
    options.set("defaultZoomValue", "page-width");
  }, { once: true });
})();
