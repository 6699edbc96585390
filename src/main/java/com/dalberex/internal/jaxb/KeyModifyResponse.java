/*
 * Maps a key-modify response that carries only the shared status fields.
 */
package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="KeyModifyResponse")
public class KeyModifyResponse extends AbstratResponseInfo {

}
