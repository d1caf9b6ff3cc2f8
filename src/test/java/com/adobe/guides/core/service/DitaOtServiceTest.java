package com.adobe.guides.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;

import java.util.List;

import org.junit.jupiter.api.Test;

class DitaOtServiceTest {

    private static DitaOtDetailsDto details(String ditaVal, String args) {
        return new DitaOtDetailsDto()
                .ditaOtContext(new DitaContextDto().setAntScript("bin/ant").setBuildXML("/opt/build.xml"))
                .diskDitaOTDirectory("/ot").diskDitaMapPath("/run/m.ditamap").diskDitaValPath(ditaVal).outputDir("out")
                .outputTypeStr("html5").ditaotargs(args).osCmdArgs("%s|-f|%s|-Dargs.input=%s|-Dtranstype=%s|-Ddita.dir=%s"
                        + "|-Dbasedir=%s|-Doutput.dir=%s|-logfile|%s|-DoutputLocation=%s")
                .errorFile("/run/error.txt").diskUniqueDirectory("/run").outputPathFile("outputPath.txt").itemSeparator("|");
    }

    @Test
    void templateIsFilledInOrderThenFilterAndQuotedArguments() {
        List<String> command = DitaOtService.getInstance().getCommandAndArgs(
                details("/run/a.ditaval:/run/b.ditaval", " build-init  \"-Da=say \\\"hi\\\" \\$x\" -Db=1"));
        assertEquals(List.of("/ot/bin/ant", "-f", "/opt/build.xml", "-Dargs.input=/run/m.ditamap", "-Dtranstype=html5",
                "-Ddita.dir=/ot", "-Dbasedir=/run", "-Doutput.dir=out", "-logfile", "/run/error.txt",
                "-DoutputLocation=/run/outputPath.txt", "-Dargs.filter=/run/a.ditaval:/run/b.ditaval", "build-init",
                "-Da=say \"hi\" $x", "-Db=1"), command);
        assertEquals(11, DitaOtService.getInstance().getCommandAndArgs(details("", null)).size());
    }
}
