"""Local stand-in for the odps.udf module a Python UDF imports, enough to run it in the debug runner."""


def annotate(signature):
    def wrap(cls):
        cls._signature = signature
        return cls
    return wrap


class BaseUDF(object):
    pass


class BaseUDTF(object):
    def __init__(self):
        self._rows = []

    def forward(self, *args):
        self._rows.append(list(args))

    def close(self):
        pass


class BaseUDAF(object):
    pass
