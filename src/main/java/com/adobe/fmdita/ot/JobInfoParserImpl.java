/*
 * Reads an OT job file and turns it into a JobInfo. The whole file is parsed with a
 * namespace-aware SAX parser that uses JobInfoParseHelper as its event handler. The helper's
 * collected result is then stamped with the directory of the job file before it is returned.
 */
package com.adobe.fmdita.ot;

import com.adobe.fmdita.ot.service.JobInfoParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.xml.sax.SAXException;

/**
 * This class use {@link JobInfoParseHelper} to parse ot job file.
 *
 */
@Component
@Service
public class JobInfoParserImpl implements JobInfoParser {

	@Override
	public JobInfo parseJobInfo(String filePath) throws IOException {
		
		JobInfoParseHelper parseHelper = new JobInfoParseHelper();
		// The file is read fully into memory first, and try-with-resources closes the byte stream.
		// A read failure escapes as IOException, unlike parse failures.
		try (ByteArrayInputStream fileStream = new ByteArrayInputStream(Files.readAllBytes(Paths.get(filePath)))) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			saxParser.parse(fileStream, parseHelper);
		} catch (SAXException e) {
			// Malformed XML or a parser setup failure gives null rather than an exception, so
			// callers must check for null.
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		}

		JobInfo jobInfo = parseHelper.getJobInfo();
		// postProcessDir is the directory holding the job file, e.g. /work/out/.job.xml gives
		// /work/out. filePath therefore needs a parent component.
		jobInfo.setPostProcessDir(Paths.get(filePath).getParent().toString());
		return jobInfo;
	}

}
