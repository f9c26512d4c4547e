/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.tip.adapter.cloud;

import java.io.StringReader;
import java.io.StringWriter;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.xml.sax.InputSource;

public final class CloudAdapterUtil {
    private CloudAdapterUtil() {
    }

    public static Definition parseWSDL(String baseURI, String wsdl) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        return reader.readWSDL(baseURI, new InputSource(new StringReader(wsdl)));
    }

    public static String serializeWSDL(Definition definition) throws WSDLException {
        StringWriter out = new StringWriter();
        WSDLFactory.newInstance().newWSDLWriter().writeWSDL(definition, out);
        return out.toString();
    }

    /** Points every SOAP 1.1 and 1.2 address of every port at uri. */
    public static Definition replaceBindings(Definition definition, String uri) {
        for (Object service : definition.getAllServices().values()) {
            for (Object port : ((Service)service).getPorts().values()) {
                for (Object element : ((Port)port).getExtensibilityElements()) {
                    if (element instanceof SOAPAddress)
                        ((SOAPAddress)element).setLocationURI(uri);
                    else if (element instanceof SOAP12Address)
                        ((SOAP12Address)element).setLocationURI(uri);
                }
            }
        }
        return definition;
    }
}
