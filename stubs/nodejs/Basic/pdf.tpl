<!-- Stand-in Basic PDF template of the host: a page layout with a header and a body. -->
<template name="Basic">
  <page size="A4"><header>${title}</header><body/></page>
</template>
