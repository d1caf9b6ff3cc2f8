<!-- The topic module of the sample's DTD shell: its element and attribute declarations. -->
<!ELEMENT topic (title, body?)>
<!ATTLIST topic id ID #REQUIRED class CDATA "- topic/topic ">
<!ELEMENT title (#PCDATA)>
<!ELEMENT body (p | note | image)*>
<!ELEMENT p (#PCDATA | xref | ph)*>
<!ATTLIST p id CDATA #IMPLIED conref CDATA #IMPLIED conkeyref CDATA #IMPLIED audience CDATA #IMPLIED class CDATA "- topic/p ">
<!ELEMENT note (#PCDATA)>
<!ATTLIST note id CDATA #IMPLIED class CDATA "- topic/note ">
<!ELEMENT xref (#PCDATA)>
<!ATTLIST xref href CDATA #IMPLIED keyref CDATA #IMPLIED scope (local | peer | external) #IMPLIED class CDATA "- topic/xref ">
<!ELEMENT ph (#PCDATA)>
<!ATTLIST ph keyref CDATA #IMPLIED class CDATA "- topic/ph ">
<!ELEMENT image EMPTY>
<!ATTLIST image href CDATA #REQUIRED class CDATA "- topic/image ">
