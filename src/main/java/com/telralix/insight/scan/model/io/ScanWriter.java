/*
 * Streams a scan as UTF-8 XML through a single XMLStreamWriter and turns every XMLStreamException
 * into IOException. The output order follows the call order: openScan, writeConfiguration,
 * writeItem for each item, writeSummary, closeScan and close. openScan must come first, because
 * writeClient and writeSummary read the scan it stores. The client block is written lazily by
 * whichever of writeItem or writeSummary runs first, so facts added before that call still appear,
 * and facts added after it are lost.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanSummary;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a scan as XML: {@code <scan>} holding {@code <configuration>}, {@code <client>}, one
 * {@code <item>} per file and the {@code <summary>}. The client facts are written before the first
 * item (or the summary), so they may be gathered after the configuration is written.
 */
public class ScanWriter implements AutoCloseable {
  /**
   * Lets each method pass its XML steps as a lambda to write, which converts the exception in one
   * place.
   */
  private interface XmlWork {
    void run() throws XMLStreamException;
  }

  private final OutputStream out;

  private final XMLStreamWriter xml;

  private Scan scan;

  /**
   * Keeps the client block to a single write, placed before the first item or the summary.
   */
  private boolean clientWritten;

  public ScanWriter(final OutputStream out) throws IOException {
    this.out = out;
    try {
      // Encodes as UTF-8, the encoding that openScan declares in the prolog.
      xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public void openScan(final Scan scan) throws IOException {
    this.scan = scan;
    write(() -> {
      xml.writeStartDocument("UTF-8", "1.0");
      xml.writeStartElement("scan");
    });
  }

  public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
    write(() -> {
      xml.writeStartElement("configuration");
      // A TreeSet sorts the names, so the configuration is written in a stable order;
      // stringPropertyNames also takes in defaults and skips entries that are not strings.
      for (String name : new TreeSet<>(configuration.getProperties().stringPropertyNames())) {
        writeProperty(name, configuration.getProperty(name));
      }
      xml.writeEndElement();
    });
  }

  public void writeItem(final ScanItem item) throws IOException {
    write(() -> {
      writeClient();
      xml.writeStartElement("item");
      xml.writeAttribute("path", item.getPath());
      xml.writeAttribute("size", Long.toString(item.getSize()));
      // A missing sha1, content type or content is left out rather than written empty.
      if (item.getSha1() != null) {
        xml.writeAttribute("sha1", item.getSha1());
      }
      if (item.getContentType() != null) {
        xml.writeAttribute("contentType", item.getContentType().name());
      }
      if (item.getContent() != null) {
        xml.writeStartElement("content");
        // writeCharacters escapes the content, so embedded JSON or XML is stored as plain text.
        xml.writeCharacters(item.getContent());
        xml.writeEndElement();
      }
      xml.writeEndElement();
    });
  }

  public void writeSummary(final ScanSummary summary) throws IOException {
    write(() -> {
      writeClient();
      // An empty element, so the attributes that follow are placed on it.
      xml.writeEmptyElement("summary");
      xml.writeAttribute("startTime", Long.toString(summary.getStartTime()));
      xml.writeAttribute("endTime", Long.toString(summary.getEndTime()));
      xml.writeAttribute("itemCount", Integer.toString(summary.getItemCount()));
      xml.writeAttribute("hasThirdPartyScanContent", Boolean.toString(scan.hasThirdPartyScanContent()));
    });
  }

  public void closeScan() throws IOException {
    write(() -> {
      xml.writeEndElement();
      xml.writeEndDocument();
      xml.flush();
    });
  }

  @Override
  public void close() throws IOException {
    try {
      // XMLStreamWriter.close does not close the underlying stream, so the finally block closes it
      // even if closing the writer fails.
      write(xml::close);
    }
    finally {
      out.close();
    }
  }

  private void writeClient() throws XMLStreamException {
    if (!clientWritten) {
      clientWritten = true;
      xml.writeStartElement("client");
      for (Map.Entry<String, String> fact : scan.getClient().entrySet()) {
        writeProperty(fact.getKey(), fact.getValue());
      }
      xml.writeEndElement();
    }
  }

  private void writeProperty(final String name, final String value) throws XMLStreamException {
    xml.writeStartElement("property");
    xml.writeAttribute("name", name);
    xml.writeCharacters(value);
    xml.writeEndElement();
  }

  private void write(final XmlWork work) throws IOException {
    try {
      work.run();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }
}
