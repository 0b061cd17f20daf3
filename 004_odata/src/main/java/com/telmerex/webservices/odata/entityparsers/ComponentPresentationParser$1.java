package com.telmerex.webservices.odata.entityparsers;

/* synthetic */class ComponentPresentationParser$1 {
}
