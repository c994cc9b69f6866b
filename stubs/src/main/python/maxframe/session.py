# Stand-in for maxframe.session: a session is the endpoint and project from the kernel's environment.
import csv
import io
import os
import re
import sys
import time
import urllib.request


class Session:
    def __init__(self):
        self.endpoint = os.environ["ODPS_ENDPOINT"].rstrip("/")
        self.project = os.environ["ODPS_PROJECT"]

    def run_sql(self, sql):
        """Runs one SQL statement; returns (columns, rows) of its result."""
        body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Instance><Job><Priority>9</Priority><Tasks>"
                "<SQL><Name>maxframe_task</Name><Config></Config><Query><![CDATA[%s;]]></Query></SQL>"
                "</Tasks></Job></Instance>") % sql
        base = "%s/projects/%s/instances" % (self.endpoint, self.project)
        request = urllib.request.Request(base, data=body.encode(), method="POST",
                                         headers={"Content-Type": "application/xml"})
        with urllib.request.urlopen(request) as response:
            location = response.headers["Location"]
        instance_id = location.rsplit("/", 1)[1]
        while True:
            status = _get(location + "?taskstatus")
            if "<Status>Terminated</Status>" in status:
                break
            time.sleep(0.1)
        kernel = sys.modules.get("__maxframe_kernel__")
        if kernel is not None:
            kernel.emit("metadata", instanceId=instance_id, logviewUrl=None, outputTables=[])
        if "<Status>Success</Status>" not in status:
            raise RuntimeError("SQL failed: " + _text(_get(location + "?result"), "Result"))
        result = _text(_get(location + "?result"), "Result")
        rows = list(csv.reader(io.StringIO(result)))
        return (rows[0], rows[1:]) if rows else ([], [])

    def destroy(self):
        pass


def _get(url):
    with urllib.request.urlopen(url) as response:
        return response.read().decode()


def _text(xml, name):
    m = re.search(r"<%s[^>]*>(?:<!\[CDATA\[)?(.*?)(?:\]\]>)?</%s>" % (name, name), xml, re.S)
    return m.group(1) if m else ""


_default = None


def new_session(*args, **kwargs):
    global _default
    _default = Session()
    return _default


def default_session():
    return _default or new_session()
