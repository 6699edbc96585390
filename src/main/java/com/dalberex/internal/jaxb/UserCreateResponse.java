package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

//////////////////// User create response //////////////////////////
@XmlRootElement(name = "UserCreateResponse")
public class UserCreateResponse extends AbstratResponseInfo {
}
